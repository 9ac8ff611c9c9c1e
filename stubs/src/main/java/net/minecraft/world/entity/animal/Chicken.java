// Host stand-in for Minecraft's Chicken: a small animal with 4 health that leaves raw chicken when it dies.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(4.0);
        setHealth(4.0F);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Minecraft's chickens eat seeds; here nothing is food.
        return false;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public void die(DamageSource source) {
        // Always one raw chicken and never feathers, unlike Minecraft's loot.
        level().addFreshEntity(new ItemEntity(level(), getX(), getY() + 0.2, getZ(), new ItemStack(Items.CHICKEN)));
        super.die(source);
    }
}
