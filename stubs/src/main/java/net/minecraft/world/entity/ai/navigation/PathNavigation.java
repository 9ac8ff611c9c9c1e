// Host stand-in for Minecraft's PathNavigation: walks its mob straight toward a spot or an entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private Entity targetEntity;
    private double speedModifier;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Starts walking to the spot at the mob's speed times the modifier. */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        target = new Vec3(x, y, z);
        targetEntity = null;
        this.speedModifier = speedModifier;
        return true;
    }

    /** Starts walking after the entity, wherever it goes, until close to it. */
    public boolean moveTo(Entity entity, double speedModifier) {
        if (entity == null) {
            return false;
        }
        target = null;
        targetEntity = entity;
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean isDone() {
        return target == null && targetEntity == null;
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        target = null;
        targetEntity = null;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    /** Each tick: done once close enough, else hands the next spot to the mob's move control. */
    public void tick() {
        if (isDone()) {
            return;
        }
        if (targetEntity != null && (!targetEntity.isAlive() || targetEntity.level() != mob.level())) {
            stop();
            return;
        }
        Vec3 goal = targetEntity != null ? targetEntity.position() : target;
        if (hasReached(goal)) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speedModifier);
    }

    /** How close counts as there: the mob's reach, plus the other's half width when following an entity. */
    protected double reachDistance() {
        double reach = Math.max(0.45, mob.getBbWidth() / 2.0);
        return targetEntity != null ? reach + targetEntity.getBbWidth() / 2.0 + 0.3 : reach;
    }

    /** A walker only closes the horizontal distance; it cannot climb to a spot high above. */
    protected boolean hasReached(Vec3 goal) {
        double dx = goal.x - mob.getX();
        double dz = goal.z - mob.getZ();
        double reach = reachDistance();
        return dx * dx + dz * dz <= reach * reach;
    }
}
