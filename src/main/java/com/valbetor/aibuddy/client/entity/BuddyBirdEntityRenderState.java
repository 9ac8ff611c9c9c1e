package com.valbetor.aibuddy.client.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.AnimationState;

public class BuddyBirdEntityRenderState extends LivingEntityRenderState {
	/**
	 * True whenever the entity is not on the ground.
	 */
	public boolean inAir;
	/** Horizontal speed in blocks per tick. */
	public float horizontalSpeed;
	/** Vertical velocity — positive when climbing, negative when diving. */
	public float verticalSpeed;
	/**
	 * True when the bird carries a passenger.
	 */
	public boolean ridden;
	/** Frame-to-frame yaw delta in radians. */
	public float yawDelta;
	/** Transform target ordinal, -1 when idle. */
	public int transformTargetOrdinal = -1;
	/** Transform progress; 0 when idle. */
	public float transformProgress;
	/**
	 * Copied from the entity every extraction; the renderer never advances these.
	 */
	public final AnimationState hurtAnimationState = new AnimationState();
	public final AnimationState landAnimationState = new AnimationState();
	public final AnimationState takeoffAnimationState = new AnimationState();
}
