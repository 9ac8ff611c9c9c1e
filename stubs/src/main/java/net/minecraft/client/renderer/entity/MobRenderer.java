// Host stand-in for Minecraft's MobRenderer: extracts a mob's render state, chooses its texture and poses its model; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, S extends LivingEntityRenderState, M extends EntityModel<? super S>> {
    protected final M model;
    protected final float shadowRadius;
    /** One state, filled again for every entity this renderer draws, as the game does. */
    private S reusedState;

    protected MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public abstract S createRenderState();

    /** The age, walk cycle and head angles of the entity. */
    public void extractRenderState(T entity, S state, float tickProgress) {
        state.ageInTicks = entity.tickCount + tickProgress;
        state.walkAnimationPos = entity.walkAnimation.position();
        state.walkAnimationSpeed = entity.walkAnimation.speed();
        state.xRot = entity.getXRot();
        state.yRot = Mth.wrapDegrees(entity.yHeadRot - entity.yBodyRot);
    }

    public abstract Identifier getTextureLocation(S state);

    /**
     * One frame for the host: extracts the entity's state, chooses the texture and poses the model;
     * returns the texture (marked when no such resource ships), the parts posed away from rest and
     * the hidden ones.
     */
    @SuppressWarnings("unchecked")
    public List<String> renderFrame(Mob entity, float tickProgress) {
        if (reusedState == null) {
            reusedState = createRenderState();
        }
        S state = reusedState;
        extractRenderState((T) entity, state, tickProgress);
        Identifier texture = getTextureLocation(state);
        model.setupAnim(state);
        List<String> lines = new ArrayList<>();
        boolean shipped = MobRenderer.class.getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()) != null;
        lines.add("texture " + texture + (shipped ? "" : " (missing)"));
        List<String> hidden = new ArrayList<>();
        model.root().describeChanges("root", lines, hidden);
        if (!hidden.isEmpty()) {
            lines.add("hidden: " + String.join(", ", hidden));
        }
        return lines;
    }
}
