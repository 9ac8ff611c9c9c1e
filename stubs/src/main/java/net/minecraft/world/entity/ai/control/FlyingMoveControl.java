// Host stand-in for Minecraft's FlyingMoveControl: flies a mob straight at the wanted spot, up and down as well.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    /**
     * Heads for the wanted spot at the flying speed (the walking speed while on the ground), without
     * gravity, never past it, but down at full speed; with nothing wanted it stops, and only a mob
     * that does not hover falls again.
     */
    @Override
    public void tick() {
        if (!hasWanted) {
            if (!hoversInPlace) {
                mob.setNoGravity(false);
            }
            mob.setYya(0.0F);
            mob.setZza(0.0F);
            return;
        }
        hasWanted = false;
        mob.setNoGravity(true);
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getY();
        double dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double distance = Math.sqrt(horizontal * horizontal + dy * dy);
        if (distance < 1.0E-4) {
            mob.setYya(0.0F);
            mob.setZza(0.0F);
            return;
        }
        if (horizontal > 1.0E-4) {
            mob.setYRot(rotlerp(mob.getYRot(), yawToward(dx, dz), Math.max(maxTurn, 10)));
            mob.yBodyRot = mob.getYRot();
        }
        AttributeInstance flying = mob.getAttribute(Attributes.FLYING_SPEED);
        double base = mob.onGround() || flying == null
                ? mob.getAttributeValue(Attributes.MOVEMENT_SPEED) : flying.getValue();
        double speed = speedModifier * base;
        if (dy > 0) {
            mob.setSpeed((float) Math.min(speed, distance));
            mob.setZza((float) (horizontal / distance));
            mob.setYya((float) (dy / distance));
        } else {
            // A spot that is not above is flown to with a push down at full speed, so the mob
            // meets the ground on the way and stands on it.
            mob.setSpeed((float) speed);
            mob.setZza((float) Math.min(1.0, horizontal / speed));
            mob.setYya(-1.0F);
        }
    }
}
