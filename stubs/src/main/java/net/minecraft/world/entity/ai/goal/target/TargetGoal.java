// Host stand-in for Minecraft's TargetGoal: a goal that gives its mob an attack target and keeps it while the target
// stays alive, attackable and within follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected LivingEntity targetMob;

    protected TargetGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    /** Goes on while the mob still targets what this goal chose and can reach it. */
    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || target != targetMob || !target.isAlive() || !mob.canAttack(target)) {
            return false;
        }
        double range = getFollowDistance();
        return mob.distanceToSqr(target) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(targetMob);
    }

    @Override
    public void stop() {
        if (mob.getTarget() == targetMob) {
            mob.setTarget(null);
        }
        targetMob = null;
    }

    protected double getFollowDistance() {
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        return range != null ? range.getValue() : 16.0;
    }
}
