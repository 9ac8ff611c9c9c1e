/*
 * Finds the best deposit of a catalog resource near a player and guides a companion to it. locate
 * scans loaded blocks in growing cube shells, groups the matches into face-connected clusters,
 * drops clusters near excluded positions, then ranks the rest by whether a safe standing spot
 * exists, exposure, distance from the player and size, and returns the winner as a ResourceTarget.
 * findApproachPosition and isSafeApproach choose the standing spot using a hitbox sized for the
 * companion's form. announceArrivalIfResourceGuide reads the target kept in the buddy's memory and
 * sets its announced flag, so the message goes out once per find. isScanningAllowed is a separate
 * gate that locate does not consult itself.
 */
package com.valbetor.aibuddy.util;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.CompanionForm;
import com.valbetor.aibuddy.memory.BuddyMemoryData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Finds resource blocks around the owner. Scanning works outward in
 * Chebyshev shells; scanning stops early once
 * {@link #MIN_CLUSTERS_BEFORE_EARLY_EXIT} shells have produced a new cluster
 * (with at least one hit to return). Clusters are ranked reachable first,
 * then exposed, then nearest, then largest.
 */
public final class ResourceLocator {
    /**
     * Counts shells, not seeds: a shell with several new seeds adds one. With new seeds in shells
     * 2, 5, 5 and 9, the count reaches 3 at r=9 and the scan stops there.
     */
    private static final int MIN_CLUSTERS_BEFORE_EARLY_EXIT = 3;
    /** Cap on the blocks collected into one cluster. */
    private static final int MAX_CLUSTER_BLOCKS = 32;
    /**
     * Approach rings 1 to 4 give 8+16+24+32 = 80 columns with five heights each, so at most 400
     * candidates per cluster, all within 4 blocks horizontally and 2 vertically of the ore.
     */
    private static final int APPROACH_SEARCH_RADIUS = 4;
    /** Two finds this close count as "the same spot" for repeat-find exclusion. */
    private static final double SAME_TARGET_DISTANCE_SQ = 9.0;

    private ResourceLocator() {
    }

    /** Whether a scan may run on this server at all (dedicated-server config
     *  flag gate; integrated player hosts always scan). */
    public static boolean isScanningAllowed(ServerPlayer player, BuddyConfig config) {
        // With no server attached, no scan is allowed.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return false;
        }
        // A non-dedicated (integrated) server skips the config flag.
        if (!server.isDedicatedServer()) {
            return true;
        }
        return config.resourceScanningEnabledOnDedicatedServer;
    }

    /**
     * Scan for the best "find" of the given resource, or null if none.
     *
     * @param excludeNear           previously reported ore positions this find
     *                              must not collapse onto, or null
     * @param searchOriginOverride  optional scan centre replacing the player's
     *                              position. Find distances stay measured from
     *                              the player either way.
     */
    public static ResourceTarget locate(ServerPlayer player, CompanionForm form,
                                        ResourceCatalog.Entry entry, int radius,
                                        Set<BlockPos> excludeNear,
                                        BlockPos searchOriginOverride) {
        Level level = player.level();
        // The override only moves the scan and each cluster's representative; the ranking
        // distances below still use the player.
        BlockPos scanOrigin = searchOriginOverride != null ? searchOriginOverride : player.blockPosition();
        List<BlockPos> matches = scanForMatches(level, scanOrigin, entry.blocks(), radius);
        if (matches.isEmpty()) {
            return null;
        }
        // Each representative is the cluster block nearest scanOrigin, so with an override it may
        // not be the block nearest the player.
        List<Cluster> clusters = groupClusters(level, matches, scanOrigin);
        if (excludeNear != null && !excludeNear.isEmpty()) {
            // Only representatives are compared, and the test is strict: an offset of (2,2,0)
            // gives 8 and is dropped, while (3,0,0) gives exactly 9 and is kept.
            clusters.removeIf(c -> {
                for (BlockPos ex : excludeNear) {
                    if (c.representative.distSqr(ex) < SAME_TARGET_DISTANCE_SQ) {
                        return true;
                    }
                }
                return false;
            });
        }
        // If every cluster was excluded, the result is null, the same as finding nothing.
        if (clusters.isEmpty()) {
            return null;
        }
        // Find distances are always measured from the player; only the scan
        // origin may be overridden.
        List<Scored> scored = new ArrayList<>(clusters.size());
        for (Cluster c : clusters) {
            // Every surviving cluster gets its own approach search, so the cost grows with the
            // number of clusters.
            BlockPos approach = findApproachPosition(level, c.representative, form);
            double distSq = player.distanceToSqr(c.representative.getX() + 0.5,
                    c.representative.getY() + 0.5, c.representative.getZ() + 0.5);
            scored.add(new Scored(c, approach, distSq));
        }
        // false sorts before true, so clusters with an approach come first, then exposed ones,
        // then the nearer, then the larger through the negated size. A reachable buried cluster
        // beats an unreachable exposed one.
        scored.sort(Comparator.<Scored, Boolean>comparing(s -> s.approach == null)
                .thenComparing(s -> !s.cluster.exposed)
                .thenComparingDouble(s -> s.distSq)
                .thenComparing(s -> -s.cluster.blocks.size()));
        // scored has one entry per cluster, and clusters is known to be non-empty here.
        Scored winner = scored.get(0);
        BlockPos ore = winner.cluster.representative;
        double ox = ore.getX() + 0.5;
        double oy = ore.getY() + 0.5;
        double oz = ore.getZ() + 0.5;
        // The offsets run from the player's feet position to the ore block's centre.
        double distance = Math.sqrt(player.distanceToSqr(ox, oy, oz));
        return new ResourceTarget(
                entry.label(),
                BuddyDogEntity.dimensionKeyOf(level),
                ore,
                winner.approach,
                winner.cluster.blocks.size(),
                winner.cluster.exposed,
                distance,
                ox - player.getX(),
                oy - player.getY(),
                oz - player.getZ()
        );
    }

    /** Shell-by-shell scan (r=0 is the origin block itself).
     *  A shell holds a "new cluster" when some of its matches are not
     *  adjacent to anything already found. */
    private static List<BlockPos> scanForMatches(Level level, BlockPos origin, List<Block> family,
                                                 int maxRadius) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> foundSet = new HashSet<>();
        int clustersSeen = 0;
        int minY = level.getMinY();
        int maxY = level.getMaxY();
        // Each radius loops over the whole (2r+1)^3 cube but reads blocks only on its surface. For
        // r=2 that is 125 iterations and 98 reads.
        for (int r = 0; r <= maxRadius; r++) {
            boolean shellHadNewCluster = false;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    int y = origin.getY() + dy;
                    // Layers outside the world's height limits are skipped before the dz loop.
                    if (y < minY || y > maxY) {
                        continue;
                    }
                    for (int dz = -r; dz <= r; dz++) {
                        // Only visit the shell surface (at least one axis at +/- r).
                        int shell = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
                        if (shell != r) {
                            continue;
                        }
                        BlockPos pos = origin.offset(dx, dy, dz);
                        // Only check loaded positions.
                        if (!level.isLoaded(pos) || !matchesAny(level.getBlockState(pos), family)) {
                            continue;
                        }
                        BlockPos immutable = pos.immutable();
                        if (foundSet.add(immutable)) {
                            found.add(immutable);
                            // A match that touches no block found earlier, including blocks found
                            // earlier in this same shell, seeds a new cluster and marks the shell.
                            if (!hasAdjacentAlreadyFound(immutable, foundSet)) {
                                shellHadNewCluster = true;
                            }
                        }
                    }
                }
            }
            if (shellHadNewCluster) {
                clustersSeen++;
            }
            // The scan exits early only after three shells have seeded clusters. Otherwise it runs
            // to maxRadius.
            if (!found.isEmpty() && clustersSeen >= MIN_CLUSTERS_BEFORE_EARLY_EXIT) {
                break;
            }
        }
        return found;
    }

    /** Whether any of the six face-neighbours was already found. A block with
     *  no found neighbour is the seed of a new cluster. */
    private static boolean hasAdjacentAlreadyFound(BlockPos pos, Set<BlockPos> foundSet) {
        for (Direction dir : Direction.values()) {
            if (foundSet.contains(pos.relative(dir))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAny(BlockState state, List<Block> family) {
        for (Block block : family) {
            if (state.is(block)) {
                return true;
            }
        }
        return false;
    }

    /** A contiguous deposit: matches connected through face contact (bounded
     *  per cluster so huge veins cannot return unbounded data). */
    private static final class Cluster {
        /**
         * The block of this cluster nearest the scan origin.
         */
        final BlockPos representative;
        final List<BlockPos> blocks;
        final boolean exposed;

        Cluster(BlockPos representative, List<BlockPos> blocks, boolean exposed) {
            this.representative = representative;
            this.blocks = blocks;
            this.exposed = exposed;
        }
    }

    /**
     * Breadth-first flood fill over face neighbours, limited to the matched positions. Blocks are
     * marked visited when they are queued, so each is queued once.
     */
    private static List<Cluster> groupClusters(Level level, List<BlockPos> matches, BlockPos origin) {
        Set<BlockPos> matchSet = new HashSet<>(matches);
        Set<BlockPos> visited = new HashSet<>();
        List<Cluster> clusters = new ArrayList<>();
        for (BlockPos seed : matches) {
            if (visited.contains(seed)) {
                continue;
            }
            List<BlockPos> clusterBlocks = new ArrayList<>();
            Deque<BlockPos> queue = new ArrayDeque<>();
            queue.add(seed);
            visited.add(seed);
            boolean exposed = false;
            // When the cap stops the fill, blocks still in the queue stay visited and cannot seed
            // another cluster. Connected blocks that were never reached can still start a separate
            // cluster later.
            while (!queue.isEmpty() && clusterBlocks.size() < MAX_CLUSTER_BLOCKS) {
                BlockPos current = queue.poll();
                clusterBlocks.add(current);
                for (Direction dir : Direction.values()) {
                    BlockPos next = current.relative(dir);
                    if (matchSet.contains(next) && !visited.contains(next)) {
                        visited.add(next);
                        queue.add(next);
                    }
                    // Exposure is tested on every neighbour of each kept block, matched or not,
                    // and unloaded neighbours never count as air.
                    if (!exposed && level.isLoaded(next) && level.getBlockState(next).isAir()) {
                        exposed = true;
                    }
                }
            }
            BlockPos representative = clusterBlocks.stream()
                    .min(Comparator.comparingDouble(p -> p.distSqr(origin)))
                    .orElse(seed);
            clusters.add(new Cluster(representative, clusterBlocks, exposed));
        }
        return clusters;
    }

    private record Scored(Cluster cluster, BlockPos approach, double distSq) {
    }

    /**
     * First safe standing spot around the ore, or null. Searches rings
     * outward from the ore, trying heights 0, +1, -1, +2, -2 at each column.
     */
    private static BlockPos findApproachPosition(Level level, BlockPos orePos,
                                                 CompanionForm form) {
        // Forms other than HORSE and BIRD use the smallest box.
        double halfWidth;
        double height;
        switch (form) {
            case HORSE -> {
                halfWidth = 0.7;
                height = 2.2;
            }
            case BIRD -> {
                halfWidth = 0.6;
                height = 1.3;
            }
            default -> {
                halfWidth = 0.4;
                height = 0.8;
            }
        }
        // Standing at the ore's own height is preferred, then one up or down, then two.
        int[] dyOrder = {0, 1, -1, 2, -2};
        // Rings go nearest first, but within a ring the order is dx, then dz. The first spot
        // returned need not be the closest by straight-line distance: at r=1 the corner (-1,-1) is
        // tried before (0,-1).
        for (int r = 1; r <= APPROACH_SEARCH_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy : dyOrder) {
                        BlockPos candidate = orePos.offset(dx, dy, dz);
                        if (isSafeApproach(level, candidate, halfWidth, height)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isSafeApproach(Level level, BlockPos pos, double halfWidth, double height) {
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) {
            return false;
        }
        // Only air is rejected here. Water or lava underneath fails the hazard test just below.
        BlockState below = level.getBlockState(pos.below());
        if (below.isAir()) {
            return false;
        }
        // Both the floor block and the block the companion would stand in are checked.
        if (isHazard(below) || isHazard(level.getBlockState(pos))) {
            return false;
        }
        // The box is centred on the block and rises from its floor. The horse box spans x from
        // -0.2 to 1.2 and is 2.2 tall, so it reaches into neighbouring columns and three block
        // layers.
        AABB box = new AABB(
                pos.getX() + 0.5 - halfWidth, pos.getY(), pos.getZ() + 0.5 - halfWidth,
                pos.getX() + 0.5 + halfWidth, pos.getY() + height, pos.getZ() + 0.5 + halfWidth);
        return level.noCollision(box);
    }

    private static boolean isHazard(BlockState state) {
        return state.is(Blocks.LAVA)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.WATER)
                || state.is(Blocks.CACTUS);
    }

    /**
     * Shows two particle bursts above the block to the given owner only. On a non-server level it
     * does nothing.
     */
    public static void spawnMarker(ServerPlayer owner, Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(owner, ParticleTypes.END_ROD, false, false,
                    pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5,
                    10, 0.3, 0.5, 0.3, 0.02);
            serverLevel.sendParticles(owner, ParticleTypes.HAPPY_VILLAGER, false, false,
                    pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5,
                    4, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /**
     * Call when the buddy reaches {@code arrivedAt}: if it is the current
     * target's approach position, the buddy looks at the ore and announces
     * arrival once per find.
     */
    public static void announceArrivalIfResourceGuide(BuddyCompanion buddy, LivingEntity owner,
                                                      BlockPos arrivedAt) {
        BuddyMemoryData memory = buddy.getMemory();
        ResourceTarget target = memory.currentResourceTarget;
        // Arrival counts only at the exact approach position of the current target, and only if it
        // has not been announced yet.
        if (target == null || memory.resourceArrivalAnnounced
                || target.approachPosition() == null
                || !target.approachPosition().equals(arrivedAt)) {
            return;
        }
        // The flag is set before anything else, so a second arrival at the same spot stays silent.
        memory.resourceArrivalAnnounced = true;
        Mob entity = buddy.asEntity();
        BlockPos ore = target.orePosition();
        entity.getLookControl().setLookAt(ore.getX() + 0.5, ore.getY() + 0.5, ore.getZ() + 0.5);
        // The buddy turns toward the ore for any owner, but only a server player gets a message.
        if (owner instanceof ServerPlayer player) {
            // An approach at (1,0,0) from the ore gives 1.0 and the "right here" message. One at
            // (2,1,1) gives about 2.45 and reports "about 2 blocks".
            double remaining = Math.sqrt(target.approachPosition().distSqr(ore));
            String message;
            if (remaining <= 2.0) {
                message = "We made it! The " + target.resource() + " is right here at "
                        + "X: " + ore.getX() + ", Y: " + ore.getY() + ", Z: " + ore.getZ() + ".";
            } else {
                message = "I'm as close as I can get. The " + target.resource() + " is at "
                        + "X: " + ore.getX() + ", Y: " + ore.getY() + ", Z: " + ore.getZ()
                        + " - about " + Math.round(remaining) + " blocks that way.";
            }
            player.sendSystemMessage(Component.literal("Buddy: " + message));
        }
    }
}
