/*
 * Checks ResourceCatalog.lookup: input is trimmed and case-folded, and alternate names map to one
 * entry with a canonical label and its blocks. Unknown, empty or null names give null.
 */
package com.valbetor.aibuddy.util;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ResourceCatalogTest {
    @Test
    void lookupCollapsesAliasesToLabels() {
        assertEquals("diamond", ResourceCatalog.lookup(" Diamonds ").label());
        assertEquals("emerald", ResourceCatalog.lookup("EMERALDS").label());
        for (String alias : new String[] {"ancient debris", "ancient_debris", "debris", "netherite"}) {
            assertEquals("ancient debris", ResourceCatalog.lookup(alias).label(), alias);
        }
        ResourceCatalog.Entry wood = ResourceCatalog.lookup("trees");
        assertEquals("wood", wood.label());
        assertEquals(6, wood.blocks().size());
        assertTrue(ResourceCatalog.lookup("iron").blocks().contains(Blocks.DEEPSLATE_IRON_ORE));
        assertTrue(ResourceCatalog.lookup("gold").blocks().contains(Blocks.NETHER_GOLD_ORE));
    }

    @Test
    void lookupUnknownGivesNull() {
        assertNull(ResourceCatalog.lookup("dirt"));
        // "irons" is unknown, so plurals work only as listed aliases, not through a general rule
        // that strips a trailing s.
        assertNull(ResourceCatalog.lookup("irons"));
        assertNull(ResourceCatalog.lookup(""));
        assertNull(ResourceCatalog.lookup(null));
    }
}
