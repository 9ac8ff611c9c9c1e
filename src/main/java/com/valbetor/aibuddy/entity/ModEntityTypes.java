/*
 * Registers the mod's four entity types in the built-in entity-type registry, under the "aibuddy"
 * namespace. The registration runs in the static field initializers, so it happens when the class
 * first loads. Calling registerModEntityTypes only logs a message, but the call forces that load.
 * registerAttributes then gives each registered type its default attributes, taken from the
 * createAttributes method of its own entity class.
 */
package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.family.BuddyFamilyDogEntity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class ModEntityTypes {

    /**
     * sized sets the hitbox width and height in blocks. Both dog types share 0.6 by 0.75.
     */
    public static final EntityType<BuddyDogEntity> BUDDY_DOG = register(
            "buddy_dog",
            EntityType.Builder.of(BuddyDogEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 0.75f)
    );

    public static final EntityType<BuddyHorseEntity> BUDDY_HORSE = register(
            "buddy_horse",
            EntityType.Builder.of(BuddyHorseEntity::new, MobCategory.CREATURE)
                    .sized(0.78f, 2.05f)
    );

    public static final EntityType<BuddyBirdEntity> BUDDY_BIRD = register(
            "buddy_bird",
            EntityType.Builder.of(BuddyBirdEntity::new, MobCategory.CREATURE)
                    .sized(0.65f, 2.2f)
    );

    public static final EntityType<BuddyFamilyDogEntity> BUDDY_FAMILY_DOG = register(
            "buddy_family_dog",
            EntityType.Builder.of(BuddyFamilyDogEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 0.75f)
    );

    /**
     * The same key names the registry entry and is passed to builder.build. This keeps each type's
     * own id in step with the id it is registered under, for example aibuddy:buddy_horse.
     */
    private static <T extends Entity> EntityType<T> register(String name,
                                                             EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(
                Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("aibuddy", name)
        );
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    public static void registerModEntityTypes() {
        AIBuddyMod.LOGGER.info("[AI Buddy] Registering entity types (dog/horse/bird/family-dog)");
    }

    /**
     * Fabric requires every living entity type to have default attributes before any entity of
     * that type is created. Each of the four types therefore needs an entry here, and any new type
     * added above needs one as well.
     */
    public static void registerAttributes() {
        FabricDefaultAttributeRegistry.register(
                BUDDY_DOG,
                BuddyDogEntity.createAttributes()
        );
        FabricDefaultAttributeRegistry.register(
                BUDDY_HORSE,
                BuddyHorseEntity.createAttributes()
        );
        FabricDefaultAttributeRegistry.register(
                BUDDY_BIRD,
                BuddyBirdEntity.createAttributes()
        );
        FabricDefaultAttributeRegistry.register(
                BUDDY_FAMILY_DOG,
                BuddyFamilyDogEntity.createAttributes()
        );
    }
}
