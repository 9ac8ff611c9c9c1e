package com.valbetor.aibuddy.util;

import com.valbetor.aibuddy.memory.BuildPlan;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Build presets. Requests are mapped onto a small set of fixed plans, each
 * with its dimensions and material list.
 */
public final class BuildPresets {
    private BuildPresets() {
    }

    /** Pick a preset by keyword. Defaults to the starter house. */
    public static BuildPlan forRequest(String rawRequest) {
        // Null becomes empty and falls through to the starter house. Matching is by substring, so
        // "barnyard" also picks the barn.
        String msg = rawRequest == null ? "" : rawRequest.toLowerCase();
        // Checked before "enchant", so a request naming both gets the barn.
        if (msg.contains("barn")) {
            return barn();
        }
        if (msg.contains("enchant")) {
            return enchantingRoom();
        }
        return starterHouse();
    }

    /** A 7x9x5 starter house. */
    public static BuildPlan starterHouse() {
        // LinkedHashMap keeps insertion order, so materials are listed in the order they are put
        // here.
        Map<String, Integer> materials = new LinkedHashMap<>();
        materials.put("oak_planks", 128);
        materials.put("cobblestone", 32);
        materials.put("glass", 20);
        materials.put("oak_door", 1);
        materials.put("torch", 8);
        return new BuildPlan("Starter House", 7, 9, 5, materials);
    }

    /** A 9x13x6 barn. */
    public static BuildPlan barn() {
        Map<String, Integer> materials = new LinkedHashMap<>();
        materials.put("oak_planks", 96);
        materials.put("oak_fence", 48);
        materials.put("hay_block", 12);
        materials.put("glass_pane", 12);
        materials.put("oak_door", 2);
        return new BuildPlan("Barn", 9, 13, 6, materials);
    }

    /** A small 5x5x4 enchanting room. */
    public static BuildPlan enchantingRoom() {
        Map<String, Integer> materials = new LinkedHashMap<>();
        materials.put("bookshelf", 8);
        materials.put("cobblestone", 40);
        materials.put("white_carpet", 16);
        materials.put("torch", 4);
        return new BuildPlan("Enchanting Room", 5, 5, 4, materials);
    }

    /** Resolve a material key to an item, or null if it is not known. */
    public static Item resolveItem(String key) {
        // Cases must match the material keys used by the presets. Any other key gives null, so
        // callers must check for null.
        return switch (key) {
            case "oak_planks" -> Items.OAK_PLANKS;
            case "cobblestone" -> Items.COBBLESTONE;
            case "glass" -> Items.GLASS;
            case "oak_door" -> Items.OAK_DOOR;
            case "torch" -> Items.TORCH;
            case "oak_fence" -> Items.OAK_FENCE;
            case "hay_block" -> Items.HAY_BLOCK;
            case "glass_pane" -> Items.GLASS_PANE;
            case "bookshelf" -> Items.BOOKSHELF;
            case "white_carpet" -> Items.WHITE_CARPET;
            default -> null;
        };
    }

    /** "oak_planks" -> "Oak Planks". */
    public static String displayName(String key) {
        String[] parts = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Empty parts come from leading, trailing or doubled underscores. Skipping them avoids
            // charAt(0) on an empty string and stray spaces, e.g. "_oak__planks" -> "Oak Planks".
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
