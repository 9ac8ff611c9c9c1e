/*
 * Fills the dog's render state from its entity each frame and chooses the texture from the fur and
 * collar colors. It derives status flags and one flag per expression, then copies appearance,
 * animation states, the transform sample and the sit progress. The sleep blend is eased toward 0
 * or 1 at each extraction. Its previous value is kept per dog in a `WeakHashMap`, whose entries
 * can go once the entity is no longer referenced.
 */
package com.valbetor.aibuddy.client.entity;

import com.valbetor.aibuddy.client.transform.BuddyTransformVisuals;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyExpression;
import com.valbetor.aibuddy.entity.BuddyMode;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class BuddyDogEntityRenderer extends MobRenderer<BuddyDogEntity, BuddyDogEntityRenderState, BuddyDogEntityModel> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("aibuddy", "textures/entity/buddy.png");
	/** Each dog's eased sleep blend, as one state is filled for every dog. */
	private final Map<BuddyDogEntity, Float> sleepBlends = new WeakHashMap<>();

	public BuddyDogEntityRenderer(EntityRendererProvider.Context context) {
		// 0.45F is the shadow radius passed to `MobRenderer`.
		super(context, new BuddyDogEntityModel(context.bakeLayer(ModEntityModelLayers.BUDDY_DOG)), 0.45F);
	}

	@Override
	public BuddyDogEntityRenderState createRenderState() {
		return new BuddyDogEntityRenderState();
	}

	@Override
	public void extractRenderState(BuddyDogEntity entity, BuddyDogEntityRenderState state, float tickProgress) {
		super.extractRenderState(entity, state, tickProgress);
		state.sitting = entity.isOrderedToSit();
		state.sleeping = entity.isSleeping();
		state.alert = entity.getMode() == BuddyMode.GUARD;
		// For example, with a max health of 20, the dog counts as low below 6.
		state.lowHealth = entity.getHealth() < entity.getMaxHealth() * 0.30F;
		state.thinking = entity.isThinking();
		// Read once; each expression flag below is an equality test against it, so at most one
		// flag is true.
		state.expression = entity.getExpression();
		state.talking = state.expression == BuddyExpression.TALKING;
		state.curious = state.expression == BuddyExpression.CURIOUS;
		state.sad = state.expression == BuddyExpression.SAD;
		state.excited = state.expression == BuddyExpression.EXCITED;
		state.sniffing = state.expression == BuddyExpression.SNIFFING;
		state.digging = state.expression == BuddyExpression.DIGGING;
		state.chewing = state.expression == BuddyExpression.CHEWING;
		state.yawning = state.expression == BuddyExpression.YAWNING;
		state.scratching = state.expression == BuddyExpression.SCRATCHING;
		state.begging = state.expression == BuddyExpression.BEGGING;
		state.barking = state.expression == BuddyExpression.BARKING;
		state.jumping = state.expression == BuddyExpression.JUMPING;
		state.rolling = state.expression == BuddyExpression.ROLLING;
		state.breed = entity.getBreedVisual();
		state.furColor = entity.getFurColorVisual();
		state.furPattern = entity.getFurPatternVisual();
		state.collarColor = entity.getCollarColorVisual();
		state.accessory = entity.getAccessoryVisual();

		state.tailWagAnimationState.copyFrom(entity.tailWagAnimationState);
		state.attackAnimationState.copyFrom(entity.attackAnimationState);
		state.hurtAnimationState.copyFrom(entity.hurtAnimationState);
		state.shakeAnimationState.copyFrom(entity.shakeAnimationState);

		BuddyTransformVisuals.Sample transform = BuddyTransformVisuals.sample(entity.getId());
		// -1 and 0 mark the idle case when no transform is active for this entity id.
		state.transformTargetOrdinal = transform.active() ? transform.target().ordinal() : -1;
		state.transformProgress = transform.active() ? transform.progress() : 0.0F;

		state.sitBlend = entity.getSitVisualProgress();
		float targetSleep = state.sleeping ? 1.0F : 0.0F;
		// Ease the dog's own sleep blend toward its target each frame so the pose doesn't snap.
		float sleepBlend = sleepBlends.getOrDefault(entity, 0.0F);
		// Moves 20% of the remaining gap at each extraction. Falling asleep from 0 goes 0.2, 0.36,
		// 0.488 and so on, approaching 1 without a fixed end. The step is per frame, so at a
		// higher frame rate the pose settles sooner.
		state.sleepBlend = sleepBlend + (targetSleep - sleepBlend) * 0.20F;
		// Stored so the next frame eases from this value; a dog not yet in the map starts from 0
		// (awake).
		sleepBlends.put(entity, state.sleepBlend);
	}

	@Override
	public Identifier getTextureLocation(BuddyDogEntityRenderState state) {
		// Falls back to the plain buddy texture when the state or either color is missing.
		if (state == null || state.furColor == null || state.collarColor == null) {
			return TEXTURE;
		}
		String fur = state.furColor.name().toLowerCase(Locale.ROOT);
		String collar = state.collarColor.name().toLowerCase(Locale.ROOT);
		// For example, CLASSIC fur with a RED collar gives
		// "textures/entity/buddy_classic_red.png".
		return Identifier.fromNamespaceAndPath("aibuddy", "textures/entity/buddy_" + fur + "_" + collar + ".png");
	}
}
