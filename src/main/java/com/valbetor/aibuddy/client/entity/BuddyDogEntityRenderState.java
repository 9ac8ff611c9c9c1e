/*
 * Per-frame snapshot of a buddy dog, filled by the dog renderer and read when drawing. It holds
 * status flags, the expression plus one boolean per shown expression, breed and color choices,
 * transform data, sit and sleep blends, and four animation states. The field defaults apply only
 * until the first extraction overwrites them.
 */
package com.valbetor.aibuddy.client.entity;

import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyCollarColor;
import com.valbetor.aibuddy.customization.BuddyFurColor;
import com.valbetor.aibuddy.customization.BuddyFurPattern;
import com.valbetor.aibuddy.entity.BuddyExpression;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.AnimationState;

public class BuddyDogEntityRenderState extends LivingEntityRenderState {
	/**
	 * True when the dog is ordered to sit; `sitBlend` carries the eased visual progress
	 * separately.
	 */
	public boolean sitting;
	public boolean sleeping;
	/**
	 * Set when the dog is in guard mode.
	 */
	public boolean alert;
	/**
	 * Set when health is below 30% of max health.
	 */
	public boolean lowHealth;
	public boolean thinking;
	public BuddyExpression expression = BuddyExpression.NORMAL;
	/**
	 * Set by the renderer to whether `expression` equals the matching constant, as are the
	 * booleans after it. At most one of them is true in a frame.
	 */
	public boolean talking;
	public boolean curious;
	public boolean sad;
	public boolean excited;
	public boolean sniffing;
	public boolean digging;
	public boolean chewing;
	public boolean yawning;
	public boolean scratching;
	public boolean begging;
	public boolean barking;
	public boolean jumping;
	public boolean rolling;

	/**
	 * Overwritten from the entity's visual getters at each extraction.
	 */
	public BuddyBreed breed = BuddyBreed.LABRADOR;
	public BuddyFurColor furColor = BuddyFurColor.CLASSIC;
	public BuddyFurPattern furPattern = BuddyFurPattern.SADDLE;
	public BuddyCollarColor collarColor = BuddyCollarColor.RED;
	public BuddyAccessory accessory = BuddyAccessory.NONE;

	/** Transform target ordinal, -1 when idle. */
	public int transformTargetOrdinal = -1;
	/** Transform progress; 0 when {@link #transformTargetOrdinal} is {@code -1}. */
	public float transformProgress;

	/** Sit visual progress taken from the entity. */
	public float sitBlend;

	/** Sleep weight, 0 awake to 1 asleep. Smoothed across frames so the pose isn't a hard snap. */
	public float sleepBlend;

	/**
	 * Final and reused across frames; the renderer copies the entity's animation states into these
	 * rather than replacing them.
	 */
	public final AnimationState tailWagAnimationState = new AnimationState();
	public final AnimationState attackAnimationState = new AnimationState();
	public final AnimationState hurtAnimationState = new AnimationState();
	public final AnimationState shakeAnimationState = new AnimationState();
}
