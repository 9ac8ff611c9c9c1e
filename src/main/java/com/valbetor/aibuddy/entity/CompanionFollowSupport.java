package com.valbetor.aibuddy.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Path-recovery hysteresis + safe-relocation logic shared by every non-player companion.
 *
 * Block safety: the spot must be inside world bounds, must not have air both one and two
 * blocks below, neither the spot nor the block below may be a hazard (lava/fire/water/cactus),
 * and the creature's bounding box must be collision-free via Level#noCollision.
 * The search is a plain "ring outward, first safe spot wins" search.
 */
public final class CompanionFollowSupport {
    private CompanionFollowSupport() {}

    public static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Squared, to compare with distanceToSqr. Progress means moving at least 0.35 blocks between
     * checks.
     */
    private static final double PROGRESS_EPSILON_SQ = 0.35 * 0.35;
    public static final int FOLLOW_RETRY_PATH_TICKS = 60;
    /**
     * Stall time grows by 20 per failed check. Following retries after 3 stalled checks (60) and
     * relocates after 7 (140). In a come window it retries after 1 (20) and relocates after 3
     * (60).
     */
    public static final int FOLLOW_RECOVERY_TICKS = 140;
    /**
     * 200 ticks, 10 seconds at 20 TPS. The count only drops when update is called, so update must
     * run once per tick.
     */
    public static final int COME_URGENT_WINDOW_TICKS = 200;
    public static final int COME_RETRY_PATH_TICKS = 20;
    public static final int COME_RECOVERY_TICKS = 60;
    public static final double LARGE_VERTICAL_SEPARATION = 5.0;
    public static final double FAR_AWAY_DISTANCE = 14.0;

    public enum Recovery {
        NONE,
        RETRY_PATH,
        RELOCATE
    }

    /**
     * Starts zeroed. The first update while moving therefore checks at once: the cooldown goes 0
     * to -1.
     */
    public static final class State {
        private Vec3 lastCheckedPos;
        private int notMovingTicks;
        private int checkCooldown;
        private int comeUrgentTicksLeft;
    }

    /** Mark that an explicit "come" request just happened: the State now treats itself as urgent until the window expires. */
    public static void markComeRequested(State state) {
        state.comeUrgentTicksLeft = COME_URGENT_WINDOW_TICKS;
    }

    /**
     * Stall check cadenced to every 20 ticks. Thresholds are tighter during an
     * explicit "come" window ({@link #markComeRequested(State)}) than for
     * ordinary following.
     * Returns {@link Recovery#RELOCATE} when pathfinding has stalled long enough
     * and the buddy is far away, blocked by a large vertical gap, or inside an
     * urgent come window.
     */
    public static Recovery update(State state, Mob buddy, LivingEntity owner, boolean shouldBeMoving) {
        // Counts down on idle calls too, so the window expires whether or not the companion is
        // moving.
        if (state.comeUrgentTicksLeft > 0) {
            state.comeUrgentTicksLeft--;
        }

        // Resets stall time and records the position, so movement that starts later is not judged
        // against a stale spot.
        if (!shouldBeMoving || owner == null) {
            state.notMovingTicks = 0;
            state.lastCheckedPos = buddy.position();
            return Recovery.NONE;
        }

        if (--state.checkCooldown > 0) {
            return Recovery.NONE;
        }
        state.checkCooldown = CHECK_INTERVAL_TICKS;

        Vec3 current = buddy.position();
        // First check (lastCheckedPos == null) counts as no progress yet.
        boolean madeProgress = state.lastCheckedPos != null
                && current.distanceToSqr(state.lastCheckedPos) >= PROGRESS_EPSILON_SQ;
        boolean hasPath = buddy.getNavigation().isInProgress();
        // Updated on every check so each one measures movement since the previous check.
        state.lastCheckedPos = current;

        if (madeProgress) {
            state.notMovingTicks = 0;
            return Recovery.NONE;
        }

        state.notMovingTicks += CHECK_INTERVAL_TICKS;
        boolean urgent = state.comeUrgentTicksLeft > 0;
        int retryThreshold = urgent ? COME_RETRY_PATH_TICKS : FOLLOW_RETRY_PATH_TICKS;
        int recoverThreshold = urgent ? COME_RECOVERY_TICKS : FOLLOW_RECOVERY_TICKS;

        double distSq = buddy.distanceToSqr(owner);
        double verticalGap = Math.abs(buddy.getY() - owner.getY());
        boolean farAway = distSq > FAR_AWAY_DISTANCE * FAR_AWAY_DISTANCE;
        // A large height gap counts only when navigation has no path in progress.
        boolean bigVerticalGapBlocked = !hasPath && verticalGap > LARGE_VERTICAL_SEPARATION;

        if (state.notMovingTicks >= recoverThreshold
                && (urgent || farAway || bigVerticalGapBlocked)) {
            state.notMovingTicks = 0;
            return Recovery.RELOCATE;
        }
        // Stall time is not reset here, so RETRY_PATH repeats on each check until progress or
        // relocation.
        if (state.notMovingTicks >= retryThreshold) {
            return Recovery.RETRY_PATH;
        }
        return Recovery.NONE;
    }

    /**
     * Find the first safe relocation spot by ringing outward from the owner
     * (Chebyshev radius 0..maxRadius, Y offsets 0, -1, 1, -2 tried at each
     * horizontal position). Returns the FIRST safe position found, not the best
     * by any score.
     */
    public static BlockPos findSafeRelocationNearOwner(Level level, LivingEntity owner,
                                                       CompanionForm form, int maxRadius) {
        BlockPos ownerPos = owner.blockPosition();
        // Box per form. Dog: 0.8 wide, 0.8 tall. Horse: 1.4 wide, 2.2 tall. Bird: 1.2 wide, 2.2
        // tall, as tall as its body.
        double halfWidth = switch (form) {
            case HORSE -> 0.7;
            case BIRD -> 0.6;
            default -> 0.4;
        };
        double height = switch (form) {
            case HORSE -> 2.2;
            case BIRD -> 2.2;
            default -> 0.8;
        };

        // At each horizontal offset, try the owner's own height first, then one
        // below, one above, and two below.
        int[] dyOrder = {0, -1, 1, -2};
        // Each ring r > 0 has 8r columns. Radius 6 covers 13 x 13 = 169 columns, 4 heights each:
        // up to 676 safety checks.
        for (int r = 0; r <= maxRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the exact ring at radius `r`. Ring 0 = just the
                    // owner's own column, tried first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy : dyOrder) {
                        BlockPos candidate = ownerPos.offset(dx, dy, dz);
                        if (isSafeFor(level, candidate, halfWidth, height)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isSafeFor(Level level, BlockPos pos, double halfWidth, double height) {
        // Requires two blocks above the world's minimum Y so pos.below(2) stays in range.
        if (!level.isInWorldBounds(pos) || pos.getY() < level.getMinY() + 2) {
            return false;
        }
        BlockState below = level.getBlockState(pos.below());
        BlockState twoBelow = level.getBlockState(pos.below(2));
        // Reject spots with a two-block drop of air underneath.
        if (below.isAir() && twoBelow.isAir()) {
            return false;
        }
        if (isHazard(below) || isHazard(level.getBlockState(pos))) {
            return false;
        }
        // The box is centred on the block's centre and rises from its bottom face by the form's
        // height.
        AABB box = new AABB(pos.getX() + 0.5 - halfWidth, pos.getY(), pos.getZ() + 0.5 - halfWidth,
                pos.getX() + 0.5 + halfWidth, pos.getY() + height, pos.getZ() + 0.5 + halfWidth);
        return level.noCollision(box);
    }

    /**
     * Matches these exact blocks only.
     */
    private static boolean isHazard(BlockState state) {
        return state.is(Blocks.LAVA)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.WATER)
                || state.is(Blocks.CACTUS);
    }
}
