package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.AIBuddyMod;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Death/respawn for the one-active-Buddy model. Uses its own scheduler - a
 * periodic server tick poll against a stored target game-time - so that exactly
 * one replacement Buddy is created per owner.
 */
public final class BuddyRespawnManager {
    private BuddyRespawnManager() {}

    // ~10-20 seconds at 20 TPS.
    private static final int RESPAWN_DELAY_MIN_TICKS = 10 * 20;
    private static final int RESPAWN_DELAY_MAX_TICKS = 20 * 20;

    // Retry cadence once the delay has elapsed but the owner isn't currently
    // eligible to receive a Buddy (offline, or standing somewhere with no safe
    // spot nearby) - re-evaluate every few seconds rather than every single tick.
    private static final int RETRY_INTERVAL_TICKS = 5 * 20;

    // How far out from the owner to look for a safe place to spawn the replacement.
    private static final int RESPAWN_SEARCH_RADIUS = 6;

    /**
     * One countdown is shared by all owners and is not saved. Polls run every 100 ticks, the first
     * one 100 ticks after ticking starts.
     */
    private static int cooldownTicks = RETRY_INTERVAL_TICKS;

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BuddyRespawnManager::onServerTick);
    }

    /** Records a companion's death and schedules its respawn. No-op for unbonded companions (nothing to come back from). */
    public static void recordDeath(BuddyCompanion companion, DamageSource source) {
        UUID owner = companion.getOwnerUUID();
        if (owner == null) {
            return;
        }
        LivingEntity entity = companion.asEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (level.getServer() == null) {
            return;
        }
        BuddyIdentity identity = companion.getIdentity();
        String cause = "unknown";
        try {
            String msgId = source != null ? source.getMsgId() : null;
            if (msgId != null && !msgId.isBlank()) {
                cause = msgId;
            }
        } catch (RuntimeException ignored) {
            // keep "unknown" - a missing damage source shouldn't block recording the death at all
        }
        // Worked number: 400 - 200 + 1 = 201, so nextInt(201) gives 0..200 and the delay is
        // 200..400 ticks inclusive. Math.max keeps nextInt's bound positive if the max constant is
        // set below the min.
        long delay = RESPAWN_DELAY_MIN_TICKS + level.getRandom().nextInt(Math.max(1, RESPAWN_DELAY_MAX_TICKS - RESPAWN_DELAY_MIN_TICKS + 1));
        // The target comes from the dying entity's level clock. The poll compares it with the
        // overworld's clock.
        long respawnAt = level.getGameTime() + delay;
        BuddyOwnershipRegistry.get(level.getServer()).recordDeath(owner, identity,
                BuddyDogEntity.dimensionKeyOf(level), entity.getX(), entity.getY(), entity.getZ(),
                level.getGameTime(), cause, respawnAt);
    }

    private static void onServerTick(MinecraftServer server) {
        // Decrement-then-test. With a reset to 100, the body runs on every 100th tick.
        if (--cooldownTicks > 0) {
            return;
        }
        cooldownTicks = RETRY_INTERVAL_TICKS;

        BuddyOwnershipRegistry registry = BuddyOwnershipRegistry.get(server);
        long now = server.overworld().getGameTime();
        // pendingRespawnOwners returns a fresh list, so clearing flags inside attemptRespawn does
        // not disturb this loop.
        for (UUID owner : registry.pendingRespawnOwners()) {
            attemptRespawn(server, registry, owner, now);
        }
    }

    private static void attemptRespawn(MinecraftServer server, BuddyOwnershipRegistry registry,
                                       UUID owner, long now) {
        BuddyOwnershipRegistry.Entry entry = registry.getEntry(owner);
        // Due once respawnAtGameTime <= now. Polls are 100 ticks apart, so a respawn can land up
        // to 5 seconds after its target.
        if (entry == null || !entry.pendingRespawn || entry.respawnAtGameTime > now) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player == null) {
            return; // offline - retry next interval
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        // Before creating a replacement, scan for any live, bonded Buddy entity
        // already owned by this player anywhere in the server. If one exists that
        // matches the registered identity, don't create another and discard any
        // others. If none matches, every live one is a stray duplicate - discard
        // them; the registered replacement will be created below.
        List<LivingEntity> liveOwned = AIBuddyMod.findAllBondedBuddiesAnywhere(player);
        if (!liveOwned.isEmpty()) {
            LivingEntity matchingIdentity = null;
            // With no registered identity, nothing can match, so every live owned Buddy is
            // discarded below.
            UUID registeredIdentity = registry.identityFor(owner);
            for (LivingEntity candidate : liveOwned) {
                if (candidate instanceof BuddyCompanion c
                        && registeredIdentity != null
                        && registeredIdentity.equals(c.getIdentity().persistentId)) {
                    matchingIdentity = candidate;
                    break;
                }
            }
            if (matchingIdentity != null) {
                // Discard the strays, leave the one matching the registered identity alone.
                for (LivingEntity extra : liveOwned) {
                    if (extra != matchingIdentity) {
                        AIBuddyMod.LOGGER.warn(
                                "[AI Buddy] Respawn dedupe: found an extra live Buddy-owned entity for {} alongside the one matching the registered identity - removing it instead of leaving a duplicate.",
                                player.getScoreboardName());
                        extra.discard();
                    }
                }
                // Clear pendingRespawn so we don't keep re-checking this owner.
                registry.clearPendingRespawn(owner);
                return;
            }
            // No live Buddy matches the registered identity - clear the strays
            // before creating the replacement.
            for (LivingEntity extra : liveOwned) {
                AIBuddyMod.LOGGER.warn(
                        "[AI Buddy] Respawn dedupe: removing a stray Buddy-owned entity for {} that doesn't match the registered identity - a correct replacement will be created instead.",
                        player.getScoreboardName());
                extra.discard();
            }
        }

        // Searches with dog dimensions because the replacement is always a dog. A null result
        // leaves pendingRespawn set.
        BlockPos safe = CompanionFollowSupport
                .findSafeRelocationNearOwner(level, player, CompanionForm.DOG, RESPAWN_SEARCH_RADIUS);
        if (safe == null) {
            return; // nowhere safe nearby right now - retry next interval
        }

        // Rebuilt from the JSON saved at death or at the last sync.
        BuddyIdentity identity = BuddyIdentity.fromJson(entry.fullIdentityJson, owner, AIBuddyMod.CONFIG.buddyName);
        identity.currentForm = CompanionForm.DOG; // the replacement always comes back as a dog
        BuddyDogEntity dog = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, level);
        dog.applyConfig(AIBuddyMod.CONFIG);
        dog.setPos(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        dog.setIdentity(identity);
        dog.tame(player);
        if (!level.addFreshEntity(dog)) {
            return; // retry next interval
        }
        dog.setPersistenceRequired();
        // The pending flag is cleared only after the entity is in the world. Any earlier return
        // leaves it set, so the owner is retried rather than losing the respawn.
        registry.clearPendingRespawn(owner);
        // Refreshes the stored position and full identity JSON for the new dog.
        registry.recordActive(owner, identity, CompanionForm.DOG, BuddyDogEntity.dimensionKeyOf(level),
                dog.getX(), dog.getY(), dog.getZ());
        player.sendSystemMessage(Component.literal(identity.name + ": I'm back. That hurt."));
    }
}
