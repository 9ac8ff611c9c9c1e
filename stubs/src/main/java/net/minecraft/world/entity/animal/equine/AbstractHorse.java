// Host stand-in for Minecraft's AbstractHorse: a tameable mount; a saddled one is steered by the rider's keys and jumps.
package net.minecraft.world.entity.animal.equine;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHorse extends Animal {
    private EntityReference<LivingEntity> owner;
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return createMobAttributes()
                .add(Attributes.JUMP_STRENGTH, 0.7)
                .add(Attributes.MAX_HEALTH, 53.0)
                .add(Attributes.MOVEMENT_SPEED, 0.225);
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    public void setOwner(LivingEntity newOwner) {
        owner = newOwner == null ? null : EntityReference.of(newOwner);
    }

    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    /** A foal of the same kind. */
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        if (!(getType().create(level) instanceof AgeableMob foal)) {
            return null;
        }
        foal.setBaby(true);
        return foal;
    }

    /** No saddle can be put on here, so a plain horse is never saddled. */
    public boolean isSaddled() {
        return false;
    }

    /** The horse food the host has: hay bales. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.HAY_BLOCK);
    }

    /** Anyone may climb on a grown horse that carries nobody. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isVehicle() || isBaby()) {
            return InteractionResult.PASS;
        }
        player.startRiding(this);
        return InteractionResult.SUCCESS;
    }

    /** A saddled horse is steered by the player on it. */
    @Override
    public LivingEntity getControllingPassenger() {
        return isSaddled() && getFirstPassenger() instanceof Player rider ? rider : null;
    }

    /** The rider's keys: forward at full speed, back at a quarter, sideways at half. */
    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        Input keys = rider instanceof ServerPlayer serverPlayer ? serverPlayer.getLastClientInput() : Input.EMPTY;
        double strafe = keys.left() ? 0.5 : keys.right() ? -0.5 : 0.0;
        double forward = keys.forward() ? 1.0 : keys.backward() ? -0.25 : 0.0;
        return new Vec3(strafe, 0.0, forward);
    }

    /** Faces where the rider looks, and jumps on the jump key when on the ground. */
    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        setYRot(rider.getYRot());
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        setXRot(rider.getXRot() * 0.5F);
        if (rider instanceof ServerPlayer serverPlayer && serverPlayer.getLastClientInput().jump() && onGround()) {
            jumpFromGround();
        }
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Tame", tamed);
        if (owner != null) {
            output.putString("Owner", owner.getUUID().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        tamed = input.getBooleanOr("Tame", false);
        owner = input.getString("Owner").map(UUID::fromString).<EntityReference<LivingEntity>>map(EntityReference::of).orElse(null);
    }
}
