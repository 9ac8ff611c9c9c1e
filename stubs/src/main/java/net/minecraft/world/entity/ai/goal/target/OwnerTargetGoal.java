// Host stand-in: what the two owner-defending target goals share (a tame animal targets whoever its owner's last fight names).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

abstract class OwnerTargetGoal extends TargetGoal {
    private final TamableAnimal tameAnimal;
    private int timestamp;

    OwnerTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal);
        this.tameAnimal = tameAnimal;
    }

    /** The owner's opponent this goal answers. */
    abstract LivingEntity opponent(LivingEntity owner);

    /** When the owner's fight with that opponent last changed. */
    abstract int fightTimestamp(LivingEntity owner);

    @Override
    public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) {
            return false;
        }
        LivingEntity owner = tameAnimal.getOwner();
        if (owner == null || fightTimestamp(owner) == timestamp) {
            return false;
        }
        LivingEntity opponent = opponent(owner);
        return opponent != null && tameAnimal.canAttack(opponent);
    }

    @Override
    public void start() {
        LivingEntity owner = tameAnimal.getOwner();
        targetMob = opponent(owner);
        timestamp = fightTimestamp(owner);
        super.start();
    }
}
