// Host stand-in for Minecraft's LivingEntityRenderState: what a model is posed from, filled by the renderer from the entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
    /** The entity's age in ticks, with the part of a tick passed. */
    public float ageInTicks;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    /** The head's pitch in degrees, positive looking down. */
    public float xRot;
    /** The head's yaw in degrees relative to the body, within [-180, 180). */
    public float yRot;
}
