// Host stand-in for Minecraft's EntityRendererProvider: makes an entity type's renderer; its Context bakes model layers.
package net.minecraft.client.renderer.entity;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Mob;

@FunctionalInterface
public interface EntityRendererProvider<T extends Mob> {
    MobRenderer<T, ?, ?> create(Context context);

    class Context {
        /** The layer's registered model, baked; a layer registered by no one has none. */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            LayerDefinition definition = ModelLayerRegistry.definition(layer);
            if (definition == null) {
                throw new IllegalArgumentException("No model for layer " + layer);
            }
            return definition.bakeRoot();
        }
    }
}
