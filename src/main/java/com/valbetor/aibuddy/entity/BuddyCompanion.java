/*
 * Defines what a companion mob must provide: its stored identity, form, mode and memory, visual
 * and sound feedback, and owner commands such as stay, guard, come and guide. The default methods
 * derive the owner check and the health fraction from the identity and from asEntity.
 */
package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.memory.BuddyMemoryData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public interface BuddyCompanion {
    BuddyIdentity getIdentity();

    void setIdentity(BuddyIdentity identity);

    CompanionForm getForm();

    Mob asEntity();

    default UUID getOwnerUUID() {
        return getIdentity().ownerUUID;
    }

    default boolean isOwnedByPlayer(Player player) {
        // Returns false for a null player, and also when the identity has no owner, because equals
        // with null is false.
        return player != null && player.getUUID().equals(getOwnerUUID());
    }

    default float healthFraction() {
        LivingEntity entity = asEntity();
        float max = entity.getMaxHealth();
        // The result is clamped to 0–1. For example, 15 of 20 health gives 0.75, and a max health
        // of zero or less reports 1.0 instead of dividing by zero.
        return max > 0.0F ? Math.max(0.0F, Math.min(1.0F, entity.getHealth() / max)) : 1.0F;
    }

    BuddyMode getMode();

    void setMode(BuddyMode mode);

    BuddyMemoryData getMemory();

    void wagTail();

    void playSummonSound();

    void spawnHeartParticles();

    void spawnSuccessParticles();

    void showBuildMarkers(List<BlockPos> positions, int ticksLeft);

    void requestStay(boolean stay);
    void requestGuard(boolean guard);
    void requestCome();
    boolean requestGuide(String targetDimensionKey, BlockPos target);
    void stopGuide();
    BlockPos getGuideTarget();

    void lookAtEntityNow(LivingEntity entity);

    BlockPos findSafePosition(BlockPos center, int range);

}
