// Host stand-in for Minecraft's OwnerHurtTargetGoal: a tame animal joins in on whatever its owner last hit.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class OwnerHurtTargetGoal extends TargetGoal {
    private final TamableAnimal tameAnimal;
    private int timestamp;

    public OwnerHurtTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal);
        this.tameAnimal = tameAnimal;
    }

    @Override
    public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) {
            return false;
        }
        LivingEntity owner = tameAnimal.getOwner();
        if (owner == null || owner.getLastHurtMobTimestamp() == timestamp) {
            return false;
        }
        LivingEntity victim = owner.getLastHurtMob();
        return victim != null && tameAnimal.canAttack(victim);
    }

    @Override
    public void start() {
        LivingEntity owner = tameAnimal.getOwner();
        targetMob = owner.getLastHurtMob();
        timestamp = owner.getLastHurtMobTimestamp();
        super.start();
    }
}
