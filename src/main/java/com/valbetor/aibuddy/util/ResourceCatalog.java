package com.valbetor.aibuddy.util;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Maps the resource names players say ("iron", "wood", ...) onto sets of
 * resource blocks. Most ore families include their deepslate variant; "wood"
 * covers several log types.
 */
public final class ResourceCatalog {
    private ResourceCatalog() {
    }

    public record Entry(String label, List<Block> blocks) {
    }

    /** Resolve a requested resource word to a catalog entry, or null if the
     *  name is not a known resource. */
    public static Entry lookup(String word) {
        // Trimmed and lowercased with Locale.ROOT, so " IRON " matches "iron". Null becomes empty
        // and resolves to null like any unknown word.
        String key = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "coal" -> new Entry("coal", List.of(Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE));
            case "iron" -> new Entry("iron", List.of(Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE));
            case "copper" -> new Entry("copper", List.of(Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE));
            // Gold also lists the Nether variant, so a gold scan can match in the Nether too.
            case "gold" -> new Entry("gold", List.of(Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.NETHER_GOLD_ORE));
            case "redstone" -> new Entry("redstone", List.of(Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE));
            case "lapis" -> new Entry("lapis", List.of(Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE));
            // Aliases and plurals collapse to one singular label, which is what later messages
            // show.
            case "diamond", "diamonds" -> new Entry("diamond", List.of(Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE));
            case "emerald", "emeralds" -> new Entry("emerald", List.of(Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE));
            case "quartz" -> new Entry("quartz", List.of(Blocks.NETHER_QUARTZ_ORE));
            case "ancient debris", "ancient_debris", "debris", "netherite" -> new Entry("ancient debris", List.of(Blocks.ANCIENT_DEBRIS));
            case "wood", "logs", "trees" -> new Entry("wood", List.of(
                    Blocks.OAK_LOG, Blocks.BIRCH_LOG, Blocks.SPRUCE_LOG, Blocks.JUNGLE_LOG,
                    Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG));
            case "water" -> new Entry("water", List.of(Blocks.WATER));
            default -> null;
        };
    }
}
