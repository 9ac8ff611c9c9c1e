/*
 * Swaps the Buddy into a body of another form in two stages. transform checks the request, sends
 * the morph payload to players within 64 blocks, and queues a Pending entry keyed by owner with
 * its finish tick. The end-of-tick handler removes each due entry and calls finish, which builds a
 * body of the target type carrying the old body's identity, places it at a safe spot, and only
 * once the level accepts it discards the old body and records the new position in the ownership
 * registry. spawnFreshDog is a separate path that makes a new bonded dog with a fresh identity and
 * records it the same way.
 */
package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.network.BuddyTransformPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * Turns the Buddy into another form: the transform payload starts the morph on nearby clients,
 * and when it has played the same identity continues in a new body of the target type.
 */
public final class TransformationManager {
    private TransformationManager() {
    }

    /** How long the morph plays before the new body appears; the client clamps it to 8..100. */
    public static final int TRANSFORM_TICKS = 40;
    /**
     * Added after the morph length: with 40 and 100, a transform started at tick 1000 blocks the
     * next one until tick 1140.
     */
    public static final int COOLDOWN_TICKS = 100;
    /**
     * The same radius is used for the room check in transform and for placement in finish and
     * spawnFreshDog.
     */
    private static final int SAFE_SEARCH_RADIUS = 6;
    /**
     * Compared squared, so players within 4096 squared blocks (64 blocks) get the morph payload.
     */
    private static final double VISUAL_RANGE = 64.0;

    /**
     * Only SUCCESS queues a transform; every other result returns before either map is touched.
     */
    public enum Result { SUCCESS, ALREADY_THAT_FORM, NOT_OWNER, NO_BUDDY, MUST_DISMOUNT, ON_COOLDOWN, NO_ROOM }

    public record Outcome(Result result) {
    }

    /**
     * Keeps the level and the old body's UUID rather than the entity, so finish looks the body up
     * again and can see that it died or was removed during the morph.
     */
    private record Pending(ServerLevel level, UUID bodyUuid, UUID ownerUuid, CompanionForm target, long doneAtTick) {
    }

    /** Keyed by owner: one transform at a time per Buddy. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Per owner, the server tick at which the next transform may start; this class only overwrites
     * entries, never removes them.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    public static void register() {
        // Without this hook, queued entries are never finished.
        ServerTickEvents.END_SERVER_TICK.register(TransformationManager::onServerTick);
    }

    /**
     * The room check here only proves that a spot exists now; finish searches again, because the
     * owner may move while the morph plays.
     */
    public static Outcome transform(ServerPlayer player, Mob buddy, CompanionForm target, BuddyConfig config) {
        if (!(buddy instanceof BuddyCompanion companion) || buddy.isRemoved() || !buddy.isAlive()) {
            return new Outcome(Result.NO_BUDDY);
        }
        if (!companion.isOwnedByPlayer(player)) {
            return new Outcome(Result.NOT_OWNER);
        }
        if (companion.getForm() == target) {
            return new Outcome(Result.ALREADY_THAT_FORM);
        }
        if (buddy.isVehicle()) {
            return new Outcome(Result.MUST_DISMOUNT);
        }
        // The cooldown also covers the morph itself, so a second transform can't start mid-way.
        long now = player.level().getServer().getTickCount();
        // An owner with no entry gets 0, so a first transform is not held back by the cooldown.
        if (now < COOLDOWN_UNTIL.getOrDefault(player.getUUID(), 0L)) {
            return new Outcome(Result.ON_COOLDOWN);
        }
        if (CompanionFollowSupport.findSafeRelocationNearOwner(buddy.level(), player, target, SAFE_SEARCH_RADIUS) == null) {
            return new Outcome(Result.NO_ROOM);
        }
        ServerLevel level = (ServerLevel) buddy.level();
        BuddyTransformPayload payload = new BuddyTransformPayload(buddy.getId(), target.ordinal(), TRANSFORM_TICKS);
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(buddy) <= VISUAL_RANGE * VISUAL_RANGE) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
        buddy.getNavigation().stop();
        // A second put for the same owner would replace this entry; the cooldown set next blocks
        // that until the morph has ended.
        PENDING.put(player.getUUID(), new Pending(level, buddy.getUUID(), player.getUUID(), target, now + TRANSFORM_TICKS));
        COOLDOWN_UNTIL.put(player.getUUID(), now + TRANSFORM_TICKS + COOLDOWN_TICKS);
        return new Outcome(Result.SUCCESS);
    }

    /**
     * A new bonded dog near the player with a fresh identity; null when there is no safe spot or
     * the level refuses the entity.
     */
    public static BuddyCompanion spawnFreshDog(ServerPlayer player, BuddyConfig config) {
        // Identity, config and taming are set before addFreshEntity, and the registry is written
        // only once the level has accepted the dog.
        ServerLevel level = player.level();
        BlockPos safe = CompanionFollowSupport.findSafeRelocationNearOwner(level, player, CompanionForm.DOG, SAFE_SEARCH_RADIUS);
        if (safe == null) {
            return null;
        }
        BuddyIdentity identity = BuddyIdentity.fresh(player.getUUID(), config.buddyName);
        BuddyDogEntity dog = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, level);
        dog.applyConfig(config);
        dog.setPos(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        dog.setIdentity(identity);
        dog.tame(player);
        if (!level.addFreshEntity(dog)) {
            return null;
        }
        dog.setPersistenceRequired();
        BuddyOwnershipRegistry.get(level.getServer()).recordActive(player.getUUID(), identity, CompanionForm.DOG,
                BuddyDogEntity.dimensionKeyOf(level), dog.getX(), dog.getY(), dog.getZ());
        return dog;
    }

    /**
     * An explicit iterator lets due entries be removed during the loop without a
     * ConcurrentModificationException. Removal comes before finish, so an entry that fails to
     * finish is dropped, not retried.
     */
    private static void onServerTick(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<Pending> it = PENDING.values().iterator();
        while (it.hasNext()) {
            Pending pending = it.next();
            if (now >= pending.doneAtTick()) {
                it.remove();
                finish(server, pending);
            }
        }
    }

    /**
     * Returns and keeps the old body as it is when that body is gone or dead or no safe spot is
     * found; the cooldown set by transform stays in place either way.
     */
    private static void finish(MinecraftServer server, Pending pending) {
        if (!(pending.level().getEntity(pending.bodyUuid()) instanceof Mob old) || !(old instanceof BuddyCompanion companion)
                || old.isRemoved() || !old.isAlive()) {
            return;
        }
        // With the owner offline or in another level, the search is centred on the old body
        // instead of the owner.
        ServerPlayer owner = server.getPlayerList().getPlayer(pending.ownerUuid());
        ServerLevel level = pending.level();
        BlockPos safe = owner != null && owner.level() == level
                ? CompanionFollowSupport.findSafeRelocationNearOwner(level, owner, pending.target(), SAFE_SEARCH_RADIUS)
                : CompanionFollowSupport.findSafeRelocationNearOwner(level, old, pending.target(), SAFE_SEARCH_RADIUS);
        if (safe == null) {
            return;
        }
        BuddyIdentity identity = companion.getIdentity();
        // currentForm is set on the identity read from the old body before that identity is given
        // to the new one.
        identity.currentForm = pending.target();
        // The switch has no default, so a new CompanionForm constant will not compile until it
        // gets a case here. Dog and horse are bound to the owner only when the owner is online;
        // the bird gets the identity alone.
        Mob body = switch (pending.target()) {
            case DOG -> {
                BuddyDogEntity dog = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, level);
                dog.applyConfig(AIBuddyMod.CONFIG);
                dog.setIdentity(identity);
                if (owner != null) {
                    dog.tame(owner);
                }
                yield dog;
            }
            case HORSE -> {
                BuddyHorseEntity horse = new BuddyHorseEntity(ModEntityTypes.BUDDY_HORSE, level);
                horse.applyConfig(AIBuddyMod.CONFIG);
                horse.setIdentity(identity);
                horse.setTamed(true);
                if (owner != null) {
                    horse.setOwner(owner);
                }
                yield horse;
            }
            case BIRD -> {
                BuddyBirdEntity bird = new BuddyBirdEntity(ModEntityTypes.BUDDY_BIRD, level);
                bird.applyConfig(AIBuddyMod.CONFIG);
                bird.setIdentity(identity);
                yield bird;
            }
        };
        body.setPos(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        if (old instanceof BuddyDogEntity dog) {
            // Runs before the new body is added, so it has already happened even if the level then
            // refuses the new body and the old dog stays.
            dog.releaseFetchBallForExternalRemoval();
        }
        // A refused body leaves the old one in place and records nothing.
        if (!level.addFreshEntity(body)) {
            return;
        }
        body.setPersistenceRequired();
        // The old body is discarded only after the new one is in the world.
        old.discard();
        BuddyOwnershipRegistry.get(server).recordActive(pending.ownerUuid(), identity, pending.target(),
                BuddyDogEntity.dimensionKeyOf(level), body.getX(), body.getY(), body.getZ());
    }
}
