// Host stand-in for Minecraft's BuiltInRegistries: the entity type, item and block registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);

    static {
        // The vanilla blocks, items and entity types register themselves when their classes load.
        Object touch = Blocks.AIR;
        touch = Items.AIR;
        touch = EntityType.PLAYER;
    }

    private BuiltInRegistries() {
    }
}
