// Host stand-in for Minecraft's OwnerHurtByTargetGoal: a tame animal turns on whoever last hurt its owner.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class OwnerHurtByTargetGoal extends OwnerTargetGoal {
    public OwnerHurtByTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal);
    }

    @Override
    LivingEntity opponent(LivingEntity owner) {
        return owner.getLastHurtByMob();
    }

    @Override
    int fightTimestamp(LivingEntity owner) {
        return owner.getLastHurtByMobTimestamp();
    }
}
