// Host stand-in for Minecraft's WalkAnimationState: the walk cycle legs are drawn by, advanced by the distance walked each tick.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    /** One tick: the speed eases toward the distance walked (a full stride at 0.4 blocks a tick), and the cycle advances by it. */
    public void update(float distance) {
        speed += (Math.min(1.0F, distance / 0.4F) - speed) * 0.4F;
        position += speed;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }
}
