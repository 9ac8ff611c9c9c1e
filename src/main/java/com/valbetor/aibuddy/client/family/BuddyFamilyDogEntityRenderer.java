/*
 * Renders family dogs with the shared buddy dog model. It copies each dog's visual traits into a
 * reusable render state and picks a texture from the fur and collar colors. extractRenderState
 * runs before the state is drawn, and it also keeps a per-dog eased sit blend between calls
 * because the state object carries nothing from one dog to the next.
 */
package com.valbetor.aibuddy.client.family;

import com.valbetor.aibuddy.client.entity.BuddyDogEntityModel;
import com.valbetor.aibuddy.client.entity.BuddyDogEntityRenderState;
import com.valbetor.aibuddy.client.entity.ModEntityModelLayers;
import com.valbetor.aibuddy.family.BuddyFamilyDogEntity;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class BuddyFamilyDogEntityRenderer
        extends MobRenderer<BuddyFamilyDogEntity, BuddyDogEntityRenderState, BuddyDogEntityModel> {

    /**
     * Returned when the state or either color is missing, so a null color never reaches name().
     */
    private static final Identifier FALLBACK =
            Identifier.fromNamespaceAndPath("aibuddy", "textures/entity/buddy_cream_purple.png");
    /** Each dog's eased sit blend, as one state is filled for every family dog. */
    private final Map<BuddyFamilyDogEntity, Float> sitBlends = new WeakHashMap<>();

    public BuddyFamilyDogEntityRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new BuddyDogEntityModel(context.bakeLayer(ModEntityModelLayers.BUDDY_DOG)), 0.42f);
    }

    @Override
    public BuddyDogEntityRenderState createRenderState() {
        return new BuddyDogEntityRenderState();
    }

    @Override
    public void extractRenderState(
            BuddyFamilyDogEntity entity,
            BuddyDogEntityRenderState state,
            float tickProgress
    ) {
        // The base renderer fills the shared fields first; the lines below only add the
        // dog-specific ones.
        super.extractRenderState(entity, state, tickProgress);

        // The sitting pose is what the client sees of a sit order.
        state.sitting = entity.isInSittingPose();
        state.breed = entity.getBreedVisual();
        state.furColor = entity.getFurColorVisual();
        state.furPattern = entity.getFurPatternVisual();
        state.collarColor = entity.getCollarColorVisual();
        state.accessory = entity.getAccessoryVisual();
        state.digging = entity.isHelpingDig();

        float targetSitBlend = state.sitting ? 1.0f : 0.0f;
        // Eases the dog's own sitBlend 18% of the remaining gap toward the target on each call.
        // From 0 toward 1 it goes 0.18, then 0.3276.
        float sitBlend = sitBlends.getOrDefault(entity, 0.0f);
        state.sitBlend = sitBlend + (targetSitBlend - sitBlend) * 0.18f;
        // Storing the result lets the next frame continue from it, and the weak keys let an entry
        // go once nothing else holds that dog.
        sitBlends.put(entity, state.sitBlend);
        state.tailWagAnimationState.copyFrom(entity.tailWagAnimationState);
    }

    @Override
    public Identifier getTextureLocation(BuddyDogEntityRenderState state) {
        if (state == null || state.furColor == null || state.collarColor == null) {
            return FALLBACK;
        }

        // Names are lower-cased with a fixed locale so the path never depends on the player's
        // language. Fur CREAM with collar PURPLE gives textures/entity/buddy_cream_purple.png, the
        // same file as FALLBACK.
        String fur = state.furColor.name().toLowerCase(Locale.ROOT);
        String collar = state.collarColor.name().toLowerCase(Locale.ROOT);

        return Identifier.fromNamespaceAndPath(
                "aibuddy",
                "textures/entity/buddy_" + fur + "_" + collar + ".png"
        );
    }
}
