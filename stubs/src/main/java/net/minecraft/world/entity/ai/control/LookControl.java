// Host stand-in for Minecraft's LookControl: turns a mob's head toward what it should look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    /**
     * Fixed turn rates, whereas Minecraft's LookControl takes them from the mob or from setLookAt
     * arguments.
     */
    private static final float HEAD_TURN = 30.0F;
    private static final float PITCH_TURN = 20.0F;

    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected int lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtCooldown = 2;
    }

    /** Turns the head toward the look target for a couple of ticks after it was set, else back to the body. */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getEyeY();
            double dz = wantedZ - mob.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = MoveControl.yawToward(dx, dz);
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
                mob.yHeadRot = MoveControl.rotlerp(mob.yHeadRot, yaw, HEAD_TURN);
                mob.setXRot(MoveControl.rotlerp(mob.getXRot(), pitch, PITCH_TURN));
            }
        } else {
            mob.yHeadRot = MoveControl.rotlerp(mob.yHeadRot, mob.yBodyRot, HEAD_TURN);
            mob.setXRot(MoveControl.rotlerp(mob.getXRot(), 0.0F, PITCH_TURN));
        }
        // Swinging the body toward an idle head is done by Minecraft's BodyRotationControl, not by
        // its LookControl.
        if (mob.getNavigation().isDone() && Math.abs(MoveControl.wrapDegrees(mob.yHeadRot - mob.yBodyRot)) > 45.0F) {
            mob.yBodyRot = MoveControl.rotlerp(mob.yBodyRot, mob.yHeadRot, 10.0F);
            mob.setYRot(mob.yBodyRot);
        }
    }
}
