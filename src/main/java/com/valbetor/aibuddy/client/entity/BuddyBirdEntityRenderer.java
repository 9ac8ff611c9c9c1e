/*
 * Fills the bird's render state from its entity each frame. It sets the turn rate, horizontal and
 * vertical speed, airborne and ridden flags, three animation states and the current transform
 * sample. The turn rate needs the bird's yaw from its previous extraction. That yaw is kept per
 * bird in a `WeakHashMap`, whose entries can go once the bird entity is no longer referenced.
 */
package com.valbetor.aibuddy.client.entity;

import com.valbetor.aibuddy.client.transform.BuddyTransformVisuals;
import com.valbetor.aibuddy.entity.BuddyBirdEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BuddyBirdEntityRenderer extends MobRenderer<BuddyBirdEntity, BuddyBirdEntityRenderState, BuddyBirdEntityModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("aibuddy", "textures/entity/buddy_bird.png");
	/** Each bird's yaw at its previous extraction, as one state is filled for every bird. */
	private final Map<BuddyBirdEntity, Float> previousYaw = new WeakHashMap<>();

	public BuddyBirdEntityRenderer(EntityRendererProvider.Context context) {
		// 0.4F is the shadow radius passed to `MobRenderer`.
		super(context, new BuddyBirdEntityModel(context.bakeLayer(ModEntityModelLayers.BUDDY_BIRD)), 0.4F);
	}

	@Override
	public BuddyBirdEntityRenderState createRenderState() {
		return new BuddyBirdEntityRenderState();
	}

	@Override
	public void extractRenderState(BuddyBirdEntity entity, BuddyBirdEntityRenderState state, float tickProgress) {
		// This bird's own yaw from its previous extraction (0 at its first), not another bird's.
		float prevYaw = previousYaw.getOrDefault(entity, 0.0F);
		super.extractRenderState(entity, state, tickProgress);
		// Stored after `super` has set `state.yRot`, so the next extraction sees this frame's yaw.
		previousYaw.put(entity, state.yRot);
		// Wrapped into [-180, 180). For example, a previous yaw of 350 and a current yaw of 10
		// give -340, which wraps to 20 degrees, about 0.349 rad.
		float deltaDeg = Mth.wrapDegrees(state.yRot - prevYaw);
		state.yawDelta = deltaDeg * Mth.DEG_TO_RAD;

		Vec3 motion = entity.getDeltaMovement();
		// Speed in the XZ plane only. For example, motion (0.3, y, 0.4) gives 0.5.
		state.horizontalSpeed = (float) Math.sqrt(motion.x * motion.x + motion.z * motion.z);
		state.verticalSpeed = (float) motion.y;
		state.inAir = !entity.onGround();
		state.ridden = entity.isVehicle();

		state.hurtAnimationState.copyFrom(entity.hurtAnimationState);
		state.landAnimationState.copyFrom(entity.landAnimationState);
		state.takeoffAnimationState.copyFrom(entity.takeoffAnimationState);

		BuddyTransformVisuals.Sample transform = BuddyTransformVisuals.sample(entity.getId());
		// -1 and 0 mark the idle case, so the model can test the ordinal alone.
		state.transformTargetOrdinal = transform.active() ? transform.target().ordinal() : -1;
		state.transformProgress = transform.active() ? transform.progress() : 0.0F;
	}

	@Override
	public Identifier getTextureLocation(BuddyBirdEntityRenderState state) {
		return TEXTURE;
	}
}
