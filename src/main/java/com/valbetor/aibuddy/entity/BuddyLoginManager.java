package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.item.ModItems;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Makes sure each online player ends up with their companion dog, polled on
 * the server tick.
 *
 * For each online player that doesn't yet have a resolved "did I get my
 * companion dog" state, a small randomized delay (~1-4 seconds) is picked,
 * then the attempt is retried every few seconds until it succeeds once or
 * the player logs off.
 *
 * For a returning owner, duplicate bonded bodies are resolved first, then the
 * live server-wide set of bonded companions is searched before falling back
 * to rebuilding the body from the persisted registry. A companion found in a
 * different dimension than the owner is rebuilt next to the owner.
 *
 * For a player with no companion yet, a first-meeting adoption scene is set
 * up in the overworld: a dog leashed to a fence post beside an "ADOPT ME"
 * sign, plus a ball given to the player. If the player already had their
 * first-meeting spawn (hasHadFirstMeetingSpawn), nothing happens.
 */
public final class BuddyLoginManager {

    private BuddyLoginManager() {}

    /**
     * Together with DELAY_MAX_TICKS this gives an inclusive range. nextInt(61) yields 0..60, so
     * the first wait is 20..80 ticks.
     */
    private static final int DELAY_MIN_TICKS = 20;  // ~1 second
    private static final int DELAY_MAX_TICKS = 80;  // ~4 seconds
    /**
     * Applies after every failed attempt, whether the level, the spot, the dimension or the spawn
     * was the reason.
     */
    private static final int RETRY_INTERVAL_TICKS = 60; // ~3 seconds, if not yet resolved
    private static final double FIRST_MEETING_MIN_DISTANCE = 2.0;
    private static final double FIRST_MEETING_MAX_DISTANCE = 4.0;
    private static final double RECONSTRUCT_MIN_DISTANCE = 1.0;
    private static final double RECONSTRUCT_MAX_DISTANCE = 4.0;
    private static final int MAX_POSITION_ATTEMPTS = 10;
    /**
     * Compared against squared distance, so the relocate trigger is beyond 144 squared blocks,
     * meaning more than 12 blocks away.
     */
    private static final double RECONNECT_DISTANCE_THRESHOLD = 12.0;
    private static final int ADOPTION_SCENE_ATTEMPTS = 18;

    /** Transient per-player scheduling state. Cleared once resolved. Not serialized. */
    private static final Map<UUID, Integer> countdownTicks = new HashMap<>();
    /** Players for whom we've already resolved the "companion exists" question this session. */
    private static final Set<UUID> resolved = new HashSet<>();

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BuddyLoginManager::onServerTick);
    }

    private static void onServerTick(MinecraftServer server) {
        BuddyConfig config = AIBuddyMod.CONFIG;
        if (config == null) return;

        // Prune state for players who've logged off.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) online.add(p.getUUID());
        // Dropping a player who went offline means a later login starts the whole
        // delay-and-attempt cycle again.
        resolved.retainAll(online);
        countdownTicks.keySet().retainAll(online);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            if (resolved.contains(id)) continue;

            Integer remaining = countdownTicks.get(id);
            // Nothing is attempted on the tick a player is first seen. The attempt runs on the
            // tick the stored count reaches zero, so a stored 20 fires 20 ticks later.
            if (remaining == null) {
                // First tick seen for this player this session: give their client a
                // moment to finish loading, then start the scheduled wait.
                countdownTicks.put(id, DELAY_MIN_TICKS + player.getRandom().nextInt(DELAY_MAX_TICKS - DELAY_MIN_TICKS + 1));
                continue;
            }
            remaining--;
            if (remaining > 0) {
                countdownTicks.put(id, remaining);
                continue;
            }

            // A false result keeps the player unresolved, so this runs again RETRY_INTERVAL_TICKS
            // later until it returns true or the player leaves.
            boolean done = attemptForPlayer(server, player, config);
            if (done) {
                resolved.add(id);
                countdownTicks.remove(id);
            } else {
                countdownTicks.put(id, RETRY_INTERVAL_TICKS);
            }
        }
    }

    /**
     * Returns true if this player's "do I have a companion dog" question is
     * now resolved (success OR not applicable, i.e. no need to retry).
     */
    private static boolean attemptForPlayer(MinecraftServer server, ServerPlayer player, BuddyConfig config) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        BuddyOwnershipRegistry registry = BuddyOwnershipRegistry.get(server);
        BuddyOwnershipRegistry.Entry entry = registry.getEntry(player.getUUID());

        // A missing entry, an inactive entry and an entry without an identity UUID all take the
        // new-player path.
        if (entry == null || !entry.active || entry.buddyIdentityUUID == null) {
            // Player without an active companion. Already had their first-meeting?
            // Then nothing to do — resolved.
            if (registry.hasHadFirstMeetingSpawn(player.getUUID())) return true;

            // Otherwise, try to set up the first-meeting adoption scene near them.
            return attemptFirstMeetingSpawn(level, player, config);
        }

        // Returning owner: first, if somehow more than one bonded body already
        // exists, enforce the invariant before doing anything else.
        return reconnectReturningOwner(server, player, registry, entry, config);
    }

    private static boolean reconnectReturningOwner(
        MinecraftServer server,
        ServerPlayer player,
        BuddyOwnershipRegistry registry,
        BuddyOwnershipRegistry.Entry entry,
        BuddyConfig config
    ) {
        // Runs before the lookup so the search below sees the set left after duplicate resolution.
        AIBuddyMod.resolveDuplicateBondedBuddies(player);

        UUID registeredIdentity = registry.identityFor(player.getUUID());
        List<LivingEntity> liveOwned = AIBuddyMod.findAllBondedBuddiesAnywhere(player);

        // Live companion lookup must be keyed by persistentId, not just ownership,
        // so only the matching registered companion is reused.
        LivingEntity existing = null;
        // Only a BuddyCompanion whose persistentId equals the registered one is reused. With no
        // registered identity nothing matches, and the body is rebuilt from the registry.
        for (LivingEntity candidate : liveOwned) {
            if (candidate instanceof BuddyCompanion c
                && registeredIdentity != null
                && registeredIdentity.equals(c.getIdentity().persistentId)) {
                existing = candidate;
                break;
            }
        }

        if (existing != null) {
            // The same level instance means the same dimension. A relocation that finds no safe
            // spot leaves the dog where it is and still counts as resolved.
            if (existing.level() == player.level()) {
                if (existing.distanceToSqr(player) > RECONNECT_DISTANCE_THRESHOLD * RECONNECT_DISTANCE_THRESHOLD) {
                    relocateNear(existing, player);
                }
            } else {
                // The cast holds because the match above required a BuddyCompanion. The old body
                // is discarded only once its identity has been rebuilt beside the owner.
                BuddyCompanion oldCompanion = (BuddyCompanion) existing;
                BuddyIdentity identity = oldCompanion.getIdentity();
                LivingEntity rebuilt = reconstructBody(server, player, registry, identity, config);
                // The old body is kept; returning false schedules a retry.
                if (rebuilt == null) return false;
                existing.discard();
                existing = rebuilt;
            }
        } else {
            // Live lookup found nothing — rebuild from the registry's fingerprint.
            BuddyIdentity identity = BuddyIdentity.fromJson(entry.fullIdentityJson, player.getUUID(), config.buddyName);
            // Ensure the freshly-reconstructed identity carries the persistentId
            // the live lookup would have keyed on.
            if (identity.persistentId == null
                || registeredIdentity == null
                || !identity.persistentId.equals(registeredIdentity)) {
                // With no registered identity, the persistentId parsed from the stored JSON is
                // kept as it is.
                identity.persistentId = registeredIdentity != null ? registeredIdentity : identity.persistentId;
            }
            LivingEntity rebuilt = reconstructBody(server, player, registry, identity, config);
            if (rebuilt == null) return false;
            existing = rebuilt;
        }

        // One-time backfill for saves that predate the onboarding gate: if a
        // custom name exists but no permanent identity was ever settled, this
        // dog IS the final-name companion for a long-time adopter.
        maybeMigrateLegacyOnboarding(player, existing, registry, config);

        return true;
    }

    private static LivingEntity reconstructBody(
        MinecraftServer server,
        ServerPlayer player,
        BuddyOwnershipRegistry registry,
        BuddyIdentity identity,
        BuddyConfig config
    ) {
        if (!(player.level() instanceof ServerLevel level)) return null;

        // With no suitable spot among the attempts this returns null, and the caller retries
        // later.
        BlockPos pos = findSafeNearbyPosition(level, player, RECONSTRUCT_MIN_DISTANCE, RECONSTRUCT_MAX_DISTANCE);
        if (pos == null) return null;

        // A rebuilt body is always a dog, whatever form the identity held before.
        identity.currentForm = CompanionForm.DOG;
        BuddyDogEntity dog = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, level);
        dog.applyConfig(config);
        dog.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        dog.setIdentity(identity);
        dog.tame(player);

        // The registry is updated only when the world accepts the entity, and it records the
        // spawned coordinates.
        if (level.addFreshEntity(dog)) {
            dog.setPersistenceRequired();
            registry.recordActive(
                player.getUUID(),
                identity,
                CompanionForm.DOG,
                BuddyDogEntity.dimensionKeyOf(level),
                dog.getX(),
                dog.getY(),
                dog.getZ()
            );
            return dog;
        }
        return null;
    }

    private static void relocateNear(LivingEntity existing, ServerPlayer player) {
        BlockPos safe = CompanionFollowSupport.findSafeRelocationNearOwner(
            player.level(), player, existing instanceof BuddyCompanion c ? c.getForm() : CompanionForm.DOG, 6
        );
        if (safe != null) {
            existing.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        }
    }

    private static void maybeMigrateLegacyOnboarding(
        ServerPlayer player,
        LivingEntity entity,
        BuddyOwnershipRegistry registry,
        BuddyConfig config
    ) {
        if (!(entity instanceof BuddyCompanion companion)) return;
        BuddyIdentity identity = companion.getIdentity();
        // For a settled identity only the registry flag is synced. The custom name is never
        // reinterpreted.
        if (identity.hasChosenName) {
            // Already settled; only sync the registry's onboarding flag if it lags behind.
            if (identity.onboardingComplete && !registry.hasCompletedOnboarding(player.getUUID())) {
                registry.markOnboardingComplete(player.getUUID());
            }
            return;
        }

        // A name counts only if it is non-blank and differs from the configured default buddy
        // name.
        boolean hasRealName = entity.getCustomName() != null
            && !entity.getCustomName().getString().isBlank()
            && !entity.getCustomName().getString().equals(config.buddyName);

        if (hasRealName) {
            // A long-time adopter who named their companion before the onboarding
            // system existed: treat the name they already chose as final.
            identity.hasChosenName = true;
            identity.onboardingComplete = true;
            registry.markOnboardingComplete(player.getUUID());
        }
    }

    private record AdoptionScene(BlockPos dogPos, BlockPos postPos, BlockPos signPos) {}

    private static boolean attemptFirstMeetingSpawn(ServerLevel level, ServerPlayer player, BuddyConfig config) {
        // Outside the overworld this fails rather than resolves, so the scene is retried every
        // interval until the player is in the overworld.
        if (level.dimension() != Level.OVERWORLD) return false;

        AdoptionScene scene = findAdoptionScene(level, player);
        if (scene == null) return false;

        // The post is placed first, so a failure here leaves nothing to undo.
        if (!level.setBlockAndUpdate(scene.postPos(), Blocks.OAK_FENCE.defaultBlockState())) return false;
        if (!level.setBlockAndUpdate(scene.signPos(), Blocks.OAK_SIGN.defaultBlockState())) {
            cleanupFailedAdoptionScene(level, scene);
            return false;
        }

        if (level.getBlockEntity(scene.signPos()) instanceof SignBlockEntity sign) {
            // Index 1 is the second of the sign's four lines. Both the front (true) and back
            // (false) faces get the text.
            SignText text = new SignText().setMessage(1, Component.literal("ADOPT ME"));
            sign.setText(text, true);
            sign.setText(text, false);
            // Waxing stops players from editing the sign.
            sign.setWaxed(true);
            sign.setChanged();
        }

        BuddyDogEntity dog = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, level);
        dog.applyConfig(config);
        dog.setPos(scene.dogPos().getX() + 0.5, scene.dogPos().getY(), scene.dogPos().getZ() + 0.5);
        dog.setYRot(player.getRandom().nextFloat() * 360.0f);
        dog.setFirstMeetingIntendedOwner(player.getUUID());
        dog.setAdoptionScene(scene.postPos(), scene.signPos());
        dog.startSadAdoptionPose();

        // If the dog is rejected, the fence and sign are removed so no orphan scene remains.
        if (!level.addFreshEntity(dog)) {
            cleanupFailedAdoptionScene(level, scene);
            return false;
        }

        // Keep the intended dog clearly tied to the fence post while the player
        // decides whether to use the first-meeting ball for adoption.
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(level, scene.postPos());
        dog.setLeashedTo(knot, true);

        MinecraftServer server = level.getServer();
        // The first-meeting flag is set only after a successful spawn. Every earlier failure
        // leaves the player eligible for another attempt.
        if (server != null) {
            BuddyOwnershipRegistry.get(server).markFirstMeetingSpawned(player.getUUID());
        }

        ItemStack ball = new ItemStack(ModItems.BUDDY_BALL);
        // With no room in the inventory, the ball is dropped at the player's feet.
        if (!player.getInventory().add(ball)) {
            ItemEntity drop = new ItemEntity(level, player.getX(), player.getY() + 0.5D, player.getZ(), ball);
            drop.setPickUpDelay(0);
            level.addFreshEntity(drop);
        }
        player.sendSystemMessage(Component.literal("A sad dog is tied beside a sign that says ADOPT ME. He keeps looking at the little red ball you found."));
        return true;
    }

    private static AdoptionScene findAdoptionScene(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.blockPosition();
        // Posts sit two blocks from the dog along an axis and the sign one block from the post.
        // The sign can fall between post and dog or beside the post.
        int[][] postOffsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        int[][] signOffsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        for (int attempt = 0; attempt < ADOPTION_SCENE_ATTEMPTS; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            // The distance is 3..5 blocks. After flooring and heightmap lookup a cell can end up
            // closer, which the squared check of 9 below rejects. That check includes height
            // difference.
            double dist = 3.0 + player.getRandom().nextDouble() * 2.0;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * dist);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos dogPos = new BlockPos(x, y, z);
            if (dogPos.distSqr(origin) < 9.0 || !isSuitable(level, dogPos)) continue;

            // A random starting side varies where the post appears. Sign offsets are always tried
            // in fixed order.
            int postStart = player.getRandom().nextInt(postOffsets.length);
            for (int p = 0; p < postOffsets.length; p++) {
                int[] po = postOffsets[(postStart + p) % postOffsets.length];
                BlockPos postPos = dogPos.offset(po[0], 0, po[1]);
                if (!canPlaceSceneBlock(level, postPos)) continue;

                for (int[] so : signOffsets) {
                    BlockPos signPos = postPos.offset(so[0], 0, so[1]);
                    if (signPos.equals(dogPos) || !canPlaceSceneBlock(level, signPos)) continue;
                    return new AdoptionScene(dogPos, postPos, signPos);
                }
            }
        }

        return null;
    }

    /**
     * Same ground and headroom rules as isSuitable, but without a light requirement.
     */
    private static boolean canPlaceSceneBlock(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState ground = level.getBlockState(pos.below());
        if (ground.isAir() || ground.is(Blocks.LAVA) || ground.is(Blocks.WATER)
            || ground.is(Blocks.MAGMA_BLOCK) || ground.is(Blocks.FIRE)) {
            return false;
        }
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
    }

    /**
     * A block is removed only if it is still the type placed here, so anything else at the spot is
     * left alone.
     */
    private static void cleanupFailedAdoptionScene(ServerLevel level, AdoptionScene scene) {
        if (level.getBlockState(scene.signPos()).is(Blocks.OAK_SIGN)) {
            level.removeBlock(scene.signPos(), false);
        }
        if (level.getBlockState(scene.postPos()).is(Blocks.OAK_FENCE)) {
            level.removeBlock(scene.postPos(), false);
        }
    }

    private static BlockPos findSafeNearbyPosition(ServerLevel level, ServerPlayer player, double minDist, double maxDist) {
        BlockPos origin = player.blockPosition();
        for (int attempt = 0; attempt < MAX_POSITION_ATTEMPTS; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double dist = minDist + player.getRandom().nextDouble() * (maxDist - minDist);
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * dist);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            // Squared distance includes the vertical gap, so only cells flooring within minDist in
            // all three axes are rejected.
            if (candidate.distSqr(origin) < minDist * minDist) continue;
            if (!isSuitable(level, candidate)) continue;
            return candidate;
        }
        return null;
    }

    private static boolean isSuitable(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState ground = level.getBlockState(pos.below());
        BlockState here = level.getBlockState(pos);
        BlockState above = level.getBlockState(pos.above());
        if (ground.isAir()) return false;
        if (ground.is(Blocks.LAVA) || ground.is(Blocks.WATER) || ground.is(Blocks.MAGMA_BLOCK) || ground.is(Blocks.FIRE)) {
            return false;
        }
        if (!here.isAir() || !above.isAir()) return false;
        // Light level 6 or more is required here. Strays use 8.
        return level.getMaxLocalRawBrightness(pos) >= 6;
    }
}
