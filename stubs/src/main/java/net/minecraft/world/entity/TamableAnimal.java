// Host stand-in for Minecraft's TamableAnimal: an animal a player can tame; it keeps its owner and can be told to sit.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class TamableAnimal extends Animal {
    private EntityReference<LivingEntity> owner;
    private boolean tame;
    private boolean orderedToSit;
    /** The pose the client sees; nothing is synched, as server and client share the entity. */
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(Player player) {
        tame = true;
        setOwner(player);
    }

    public boolean isTame() {
        return tame;
    }

    public void setOwner(LivingEntity newOwner) {
        owner = newOwner == null ? null : EntityReference.of(newOwner);
    }

    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    /** The owner if it is loaded (players anywhere on the server), else null. */
    public LivingEntity getOwner() {
        return EntityReference.getLivingEntity(owner, level());
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && owner.matches(entity);
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean sit) {
        orderedToSit = sit;
    }

    public boolean isInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean sitting) {
        inSittingPose = sitting;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Tame", tame);
        output.putBoolean("Sitting", orderedToSit);
        if (owner != null) {
            output.putString("Owner", owner.getUUID().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        tame = input.getBooleanOr("Tame", false);
        orderedToSit = input.getBooleanOr("Sitting", false);
        owner = input.getString("Owner").map(UUID::fromString).<EntityReference<LivingEntity>>map(EntityReference::of).orElse(null);
    }
}
