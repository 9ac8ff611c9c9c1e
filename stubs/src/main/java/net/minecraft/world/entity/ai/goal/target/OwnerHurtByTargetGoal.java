// Host stand-in for Minecraft's OwnerHurtByTargetGoal: a tame animal turns on whoever last hurt its owner.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class OwnerHurtByTargetGoal extends TargetGoal {
    private final TamableAnimal tameAnimal;
    private int timestamp;

    public OwnerHurtByTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal);
        this.tameAnimal = tameAnimal;
    }

    @Override
    public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) {
            return false;
        }
        LivingEntity owner = tameAnimal.getOwner();
        if (owner == null || owner.getLastHurtByMobTimestamp() == timestamp) {
            return false;
        }
        LivingEntity attacker = owner.getLastHurtByMob();
        return attacker != null && tameAnimal.canAttack(attacker);
    }

    @Override
    public void start() {
        LivingEntity owner = tameAnimal.getOwner();
        targetMob = owner.getLastHurtByMob();
        timestamp = owner.getLastHurtByMobTimestamp();
        super.start();
    }
}
