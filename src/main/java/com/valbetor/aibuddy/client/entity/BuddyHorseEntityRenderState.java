/*
 * Holds the per-frame horse data that the renderer fills and the model reads.
 * transformTargetOrdinal stays -1 and transformProgress stays 0 while no form change runs, which
 * the model treats as no morph.
 */
package com.valbetor.aibuddy.client.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.AnimationState;

public class BuddyHorseEntityRenderState extends LivingEntityRenderState {
    public boolean alert;
    public boolean inAir;
    public float horizontalSpeed;
    public boolean ridden;
    public float yawDelta;
    public int transformTargetOrdinal = -1;
    public float transformProgress;
    public final AnimationState hurtAnimationState = new AnimationState();
    public final AnimationState alertPulseAnimationState = new AnimationState();
    public final AnimationState landAnimationState = new AnimationState();
}
