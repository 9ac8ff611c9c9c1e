// Host stand-in for Minecraft's LookAtPlayerGoal: now and then the mob looks at the nearest entity of a kind for a while.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * No targeting conditions are used here, so unlike Minecraft's goal only range, liveness and class
 * filter the candidates.
 */
public class LookAtPlayerGoal extends Goal {
    private static final float PROBABILITY = 0.02F;

    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= PROBABILITY) {
            return false;
        }
        AABB box = mob.getBoundingBox();
        AABB around = new AABB(box.minX - lookDistance, box.minY - 3.0, box.minZ - lookDistance,
                box.maxX + lookDistance, box.maxY + 3.0, box.maxZ + lookDistance);
        List<? extends LivingEntity> candidates = mob.level().getEntitiesOfClass(lookAtType, around,
                entity -> entity != mob && entity.isAlive() && mob.distanceToSqr(entity) <= lookDistance * lookDistance);
        lookAt = null;
        for (LivingEntity candidate : candidates) {
            if (lookAt == null || mob.distanceToSqr(candidate) < mob.distanceToSqr(lookAt)) {
                lookAt = candidate;
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt.isAlive() && lookTime > 0 && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance;
    }

    @Override
    public void start() {
        lookTime = 40 + mob.getRandom().nextInt(40);
    }

    @Override
    public void stop() {
        lookAt = null;
    }

    @Override
    public void tick() {
        mob.getLookControl().setLookAt(lookAt);
        lookTime--;
    }
}
