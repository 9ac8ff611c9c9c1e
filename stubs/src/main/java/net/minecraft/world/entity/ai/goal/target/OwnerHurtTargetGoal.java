// Host stand-in for Minecraft's OwnerHurtTargetGoal: a tame animal joins in on whatever its owner last hit.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class OwnerHurtTargetGoal extends OwnerTargetGoal {
    public OwnerHurtTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal);
    }

    @Override
    LivingEntity opponent(LivingEntity owner) {
        return owner.getLastHurtMob();
    }

    @Override
    int fightTimestamp(LivingEntity owner) {
        return owner.getLastHurtMobTimestamp();
    }
}
