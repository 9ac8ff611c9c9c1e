package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Makes wandering strays appear near eligible players.
 *
 * Every configurable interval, for each online player in the overworld:
 *   - Players with an active companion get no stray; loose strays near
 *     them (other than a first-meeting dog) are removed instead.
 *   - No stray spawns if an unbonded buddy dog is already within the
 *     configured radius of the player.
 *   - Otherwise a chance roll decides whether a stray spawns at a safe,
 *     well-lit position within the configured distance range, provided no
 *     unbonded dog is already near that spot.
 *
 * This spawner never assigns a first-meeting owner to the strays it spawns.
 */
public final class BuddyNaturalSpawner {

    private BuddyNaturalSpawner() {}

    /**
     * Shared by all players and not reset per player. The first check runs 200 ticks after the
     * server starts ticking.
     */
    private static int cooldownTicks = 200;
    private static final int MAX_POSITION_ATTEMPTS = 6;

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BuddyNaturalSpawner::onServerTick);
    }

    private static void onServerTick(MinecraftServer server) {
        BuddyConfig config = AIBuddyMod.CONFIG;
        if (config == null || !config.naturalSpawnEnabled) return;

        // Pre-decrement: a stored value of N lets N−1 ticks pass before the check runs on the Nth.
        if (--cooldownTicks > 0) return;
        // Enforces at least 20 ticks between checks, even for a zero or negative configured
        // interval.
        cooldownTicks = Math.max(20, config.strayCheckIntervalTicks);

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            attemptSpawnNear(player, config);
        }
    }

    private static void attemptSpawnNear(ServerPlayer player, BuddyConfig config) {
        if (!(player.level() instanceof ServerLevel level)) return;

        // Runs for every player in every dimension before the overworld filter below.
        AIBuddyMod.resolveDuplicateBondedBuddies(player);
        // Strays only ever spawn in the overworld.
        if (level.dimension() != Level.OVERWORLD) return;

        MinecraftServer server = level.getServer();
        // With no server this owner check is skipped, and the player is treated as unowned.
        if (server != null && BuddyOwnershipRegistry.get(server).hasActiveOwner(player.getUUID())) {
            // Owners never get a stray. Nearby loose strays are removed instead.
            cleanupLooseNaturalStraysNearOwner(level, player);
            return;
        }

        // 1. Skip if an unbonded buddy dog is already near the player.
        if (nearbyUnbondedCount(level, player.blockPosition(), config.strayPopulationCapRadius) > 0) {
            return;
        }

        // 2. Chance roll.
        if (player.getRandom().nextDouble() >= config.straySpawnChance) return;

        BlockPos candidate = pickCandidatePosition(level, player, config);
        if (candidate == null) return;

        // 3. Population cap near the eventual spawn spot.
        if (nearbyStrayCount(level, candidate, config.strayPopulationCapRadius) > 0) return;

        BuddyDogEntity dog = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, level);
        dog.applyConfig(config);
        dog.setPos(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5);
        dog.setYRot(player.getRandom().nextFloat() * 360.0f);
        // No intended owner is set here, unlike the first-meeting dog.
        level.addFreshEntity(dog);
    }

    private static void cleanupLooseNaturalStraysNearOwner(ServerLevel level, ServerPlayer player) {
        // 24 blocks on every side of the player's bounding box.
        AABB box = player.getBoundingBox().inflate(24.0);
        List<BuddyDogEntity> loose = level.getEntitiesOfClass(
            BuddyDogEntity.class,
            box,
            dog -> dog.isUnbonded() && !dog.hasFirstMeetingIntendedOwner()
        );
        for (BuddyDogEntity dog : loose) {
            dog.discard();
        }
    }

    private static int nearbyUnbondedCount(ServerLevel level, BlockPos center, int radius) {
        AABB box = new AABB(center.getX() - radius, center.getY() - radius, center.getZ() - radius,
            center.getX() + radius, center.getY() + radius, center.getZ() + radius);
        return level.getEntitiesOfClass(BuddyDogEntity.class, box, BuddyDogEntity::isUnbonded).size();
    }

    private static int nearbyStrayCount(ServerLevel level, BlockPos center, int radius) {
        AABB box = new AABB(center.getX() - radius, center.getY() - radius, center.getZ() - radius,
            center.getX() + radius, center.getY() + radius, center.getZ() + radius);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> e instanceof BuddyDogEntity dog && dog.isUnbonded()).size();
    }

    private static BlockPos pickCandidatePosition(ServerLevel level, ServerPlayer player, BuddyConfig config) {
        for (int attempt = 0; attempt < MAX_POSITION_ATTEMPTS; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            // The distance is uniform in [min, max) from the configured bounds.
            double dist = config.straySpawnMinDistance
                + player.getRandom().nextDouble() * (config.straySpawnMaxDistance - config.straySpawnMinDistance);

            int x = (int) Math.floor(player.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * dist);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (isSuitableSpawn(level, pos)) return pos;
        }
        return null;
    }

    private static boolean isSuitableSpawn(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState ground = level.getBlockState(pos.below());
        BlockState here = level.getBlockState(pos);
        BlockState above = level.getBlockState(pos.above());

        if (ground.isAir()) return false;
        if (ground.is(Blocks.LAVA) || ground.is(Blocks.WATER) || ground.is(Blocks.MAGMA_BLOCK) || ground.is(Blocks.FIRE)) {
            return false;
        }
        if (!here.isAir() || !above.isAir()) return false;
        // Strays need light level 8 or more, brighter than the 6 used for login spawns.
        return level.getMaxLocalRawBrightness(pos) >= 8;
    }
}
