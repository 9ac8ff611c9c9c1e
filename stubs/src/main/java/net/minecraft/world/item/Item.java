// Host stand-in for Minecraft's Item: an item kind with its id and stack size; use does nothing unless overridden.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceKey<Item> key;
    private final int maxStackSize;

    public Item(Properties properties) {
        this.key = properties.id;
        this.maxStackSize = properties.maxStackSize;
    }

    /** A vanilla item, registered under its id. */
    Item(String id) {
        this(new Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.parse(id))));
        Registry.register(BuiltInRegistries.ITEM, key, this);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The item's name in words: "cooked_beef" gives "Cooked Beef". */
    public String getName() {
        // Minecraft returns a translated Component here; this stub builds plain words from the id
        // path.
        StringBuilder name = new StringBuilder();
        for (String word : key.identifier().getPath().split("_")) {
            if (!word.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
