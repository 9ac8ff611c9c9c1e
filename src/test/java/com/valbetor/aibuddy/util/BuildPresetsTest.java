/*
 * Checks the build presets. A plan is picked by keyword from a free-text request, with Starter
 * House as the fallback. It also checks the Barn's size, that every preset material key maps to an
 * item, and how keys become title-cased display names.
 */
package com.valbetor.aibuddy.util;

import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.memory.BuildPlan;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BuildPresetsTest {
    @Test
    void forRequestPicksPresetByKeyword() {
        // Barn wins over enchanting when both words appear, and the match ignores case.
        assertEquals("Barn", BuildPresets.forRequest("a BARN with an enchanting table").name);
        assertEquals("Enchanting Room", BuildPresets.forRequest("Enchanting room please").name);
        assertEquals("Starter House", BuildPresets.forRequest("a cozy cottage").name);
        assertEquals("Starter House", BuildPresets.forRequest(null).name);
        BuildPlan barn = BuildPresets.barn();
        assertEquals(9, barn.width);
        assertEquals(13, barn.length);
        assertEquals(6, barn.height);
    }

    @Test
    void everyPresetMaterialResolvesToAnItem() {
        for (BuildPlan plan : new BuildPlan[] {BuildPresets.starterHouse(), BuildPresets.barn(),
                BuildPresets.enchantingRoom()}) {
            for (String key : plan.materials.keySet()) {
                assertNotNull(BuildPresets.resolveItem(key), key);
            }
        }
        assertSame(Items.OAK_PLANKS, BuildPresets.resolveItem("oak_planks"));
        assertSame(Items.WHITE_CARPET, BuildPresets.resolveItem("white_carpet"));
        // A real item key that is outside the preset materials still gives null.
        assertNull(BuildPresets.resolveItem("diamond_block"));
    }

    @Test
    void displayNameTitleCasesParts() {
        assertEquals("Oak Planks", BuildPresets.displayName("oak_planks"));
        // Leading, trailing and doubled underscores leave no empty words, and an all-underscore
        // key gives an empty string.
        assertEquals("Oak Planks", BuildPresets.displayName("_oak__planks_"));
        assertEquals("Torch", BuildPresets.displayName("torch"));
        assertEquals("", BuildPresets.displayName(""));
        assertEquals("", BuildPresets.displayName("__"));
    }
}
