/*
 * Draws the horse companion with its baked model layer and one texture. It fills a
 * BuddyHorseEntityRenderState per frame, first from the base extraction, then with turn rate,
 * horizontal speed, flags, the entity's three animation states and the current form-change sample.
 * A weak map keyed by entity carries each horse's last yaw between frames and drops an entry once
 * its horse is collected.
 */
package com.valbetor.aibuddy.client.entity;

import com.valbetor.aibuddy.client.transform.BuddyTransformVisuals;
import com.valbetor.aibuddy.entity.BuddyHorseEntity;
import com.valbetor.aibuddy.entity.BuddyMode;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BuddyHorseEntityRenderer extends MobRenderer<BuddyHorseEntity, BuddyHorseEntityRenderState, BuddyHorseEntityModel> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("aibuddy", "textures/entity/buddy_horse.png");
    /** Each horse's yaw at its previous extraction, as one state is filled for every horse. */
    private final Map<BuddyHorseEntity, Float> previousYaw = new WeakHashMap<>();

    public BuddyHorseEntityRenderer(EntityRendererProvider.Context context) {
        // 0.45 is the shadow radius passed to MobRenderer.
        super(context, new BuddyHorseEntityModel(context.bakeLayer(ModEntityModelLayers.BUDDY_HORSE)), 0.45f);
    }

    @Override
    public BuddyHorseEntityRenderState createRenderState() {
        return new BuddyHorseEntityRenderState();
    }

    @Override
    public void extractRenderState(BuddyHorseEntity entity, BuddyHorseEntityRenderState state, float tickProgress) {
        // This horse's own yaw from its last extraction (0 at its first) is the baseline for
        // yawDelta, not another horse's.
        float previousYRot = previousYaw.getOrDefault(entity, 0.0F);
        // The base extraction sets state.yRot, so the stored yaw is read before this call and
        // replaced after it.
        super.extractRenderState(entity, state, tickProgress);
        previousYaw.put(entity, state.yRot);
        // wrapDegrees folds the change into -180..180, so a turn from 350 to 10 degrees gives 20,
        // not -340, before the conversion to radians.
        float yawDeltaDeg = Mth.wrapDegrees(state.yRot - previousYRot);
        state.yawDelta = yawDeltaDeg * Mth.DEG_TO_RAD;
        Vec3 motion = entity.getDeltaMovement();
        // Only x and z count: motion (0.3, -1, 0.4) gives 0.5 regardless of fall speed.
        state.horizontalSpeed = (float)Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        state.inAir = !entity.onGround();
        state.ridden = entity.isVehicle();
        state.alert = entity.getMode() == BuddyMode.GUARD;
        state.hurtAnimationState.copyFrom(entity.hurtAnimationState);
        state.alertPulseAnimationState.copyFrom(entity.alertPulseAnimationState);
        state.landAnimationState.copyFrom(entity.landAnimationState);
        // Inactive samples become ordinal -1 and progress 0, the values the model's morph treats
        // as no transform.
        BuddyTransformVisuals.Sample transform = BuddyTransformVisuals.sample(entity.getId());
        state.transformTargetOrdinal = transform.active() ? transform.target().ordinal() : -1;
        state.transformProgress = transform.active() ? transform.progress() : 0.0F;
    }

    @Override
    public Identifier getTextureLocation(BuddyHorseEntityRenderState state) {
        return TEXTURE;
    }
}
