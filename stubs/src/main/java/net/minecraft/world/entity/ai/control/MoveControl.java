// Host stand-in for Minecraft's MoveControl: turns a mob toward the wanted spot and walks it there at its speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** Where to go this tick; the navigation sets it each tick while it has a target. */
    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.hasWanted = true;
    }

    /** Faces the wanted spot (turning at most 90 degrees) and walks forward, never past it. */
    public void tick() {
        if (!hasWanted) {
            mob.setZza(0.0F);
            return;
        }
        hasWanted = false;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 1.0E-4) {
            mob.setZza(0.0F);
            return;
        }
        mob.setYRot(rotlerp(mob.getYRot(), yawToward(dx, dz), 90.0F));
        mob.yBodyRot = mob.getYRot();
        mob.setSpeed((float) Math.min(speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED), distance));
        mob.setZza(1.0F);
    }

    /** The yaw facing along (dx, dz): yaw 0 faces +Z, 90 faces -X. */
    protected static float yawToward(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    protected static float rotlerp(float from, float to, float maxTurn) {
        float diff = wrapDegrees(to - from);
        return wrapDegrees(from + Math.max(-maxTurn, Math.min(maxTurn, diff)));
    }

    protected static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        } else if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
