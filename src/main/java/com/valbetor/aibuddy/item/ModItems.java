package com.valbetor.aibuddy.item;

import com.valbetor.aibuddy.AIBuddyMod;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ModItems {
    private ModItems() {
    }

    /**
     * Registration runs in this class's static initializer the first time the class is touched.
     * One of each is enough: neither item stacks.
     */
    public static final Item BUDDY_BALL = register("buddy_ball", BuddyBallItem::new);

    public static final Item BUDDY_WHISTLE = register("buddy_whistle", BuddyWhistleItem::new);

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(AIBuddyMod.MOD_ID, name));
        // The key given to the properties must be the same key the item is registered under.
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key).stacksTo(1)));
    }

    /**
     * Only logs, but calling it loads this class, which runs the static registrations above.
     */
    public static void initialize() {
        AIBuddyMod.LOGGER.info("[AI Buddy] Registering items (ball/whistle)");
    }
}
