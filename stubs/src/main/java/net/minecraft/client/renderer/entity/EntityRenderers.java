// Host stand-in for Minecraft's EntityRenderers: the renderer of each entity type, made from its provider when first needed.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<EntityType<?>, MobRenderer<?, ?, ?>> RENDERERS = new HashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Mob> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The type's renderer, or null when none is registered. */
    public static MobRenderer<?, ?, ?> renderer(EntityType<?> type) {
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        return provider == null ? null
                : RENDERERS.computeIfAbsent(type, t -> provider.create(new EntityRendererProvider.Context()));
    }
}
