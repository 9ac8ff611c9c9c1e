// Host stand-in for Minecraft's MeleeAttackGoal: runs after the mob's target and hits it once a second when in reach.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;

    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    /** Goes on while the target lives; a mob that must see its target also stops once its path ends. */
    @Override
    public boolean canContinueToUse() {
        return canUse() && (followingTargetEvenIfNotSeen || mob.getNavigation().isInProgress());
    }

    @Override
    public void start() {
        // Minecraft's start also marks the mob aggressive, and its stop clears that; this stub
        // does neither.
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        ticksUntilNextPathRecalculation = 0;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        mob.getLookControl().setLookAt(target);
        if (--ticksUntilNextPathRecalculation <= 0) {
            ticksUntilNextPathRecalculation = 4 + mob.getRandom().nextInt(7);
            mob.getNavigation().moveTo(target, speedModifier);
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        // Unlike Minecraft's goal, no line-of-sight check and no arm swing come with the hit, and
        // reach uses the older width-based distance instead of attack boxes.
        if (ticksUntilNextAttack <= 0 && isInReach(target) && mob.level() instanceof ServerLevel level) {
            ticksUntilNextAttack = ATTACK_INTERVAL;
            mob.doHurtTarget(level, target);
        }
    }

    private boolean isInReach(LivingEntity target) {
        double reach = mob.getBbWidth() * 2.0;
        return mob.distanceToSqr(target) <= reach * reach + target.getBbWidth();
    }
}
