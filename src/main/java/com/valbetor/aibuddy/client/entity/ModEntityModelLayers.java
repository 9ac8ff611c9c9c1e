/*
 * Declares a model layer location for each of the three companion forms, all in the aibuddy
 * namespace under layer "main". It registers each one with Fabric's ModelLayerRegistry against its
 * model's getTexturedModelData.
 */
package com.valbetor.aibuddy.client.entity;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.Identifier;

public class ModEntityModelLayers {
    public static final ModelLayerLocation BUDDY_DOG = createMain("buddy_dog");
    public static final ModelLayerLocation BUDDY_HORSE = createMain("buddy_horse");
    public static final ModelLayerLocation BUDDY_BIRD = createMain("buddy_bird");

    private static ModelLayerLocation createMain(String name) {
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("aibuddy", name), "main");
    }

    /**
     * This registration gives context.bakeLayer(BUDDY_HORSE) in BuddyHorseEntityRenderer its
     * geometry, so it has to happen before that renderer is built.
     */
    public static void registerModelLayers() {
        ModelLayerRegistry.registerModelLayer(BUDDY_DOG, BuddyDogEntityModel::getTexturedModelData);
        ModelLayerRegistry.registerModelLayer(BUDDY_HORSE, BuddyHorseEntityModel::getTexturedModelData);
        ModelLayerRegistry.registerModelLayer(BUDDY_BIRD, BuddyBirdEntityModel::getTexturedModelData);
    }
}
