/*
 * Unit tests for CompanionFollowSupport. update drives stall recovery: it returns NONE, RETRY_PATH
 * or RELOCATE for each check interval from the distance, the vertical gap, a path in progress and
 * a come request. findSafeRelocationNearOwner picks a spot by the form's box and the ground below
 * it. JUnit makes a new instance for each test method, so every test starts with its own level,
 * buddy and owner. The check helper advances a whole interval and asserts that only its first call
 * can act.
 */
package com.valbetor.aibuddy.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.entity.CompanionFollowSupport.Recovery;
import com.valbetor.aibuddy.entity.CompanionFollowSupport.State;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CompanionFollowSupportTest {
    /**
     * Empty anonymous subclasses, positioned by each test through setPos and setBlock.
     */
    private final Level level = new Level() {};
    private final Mob buddy = new Mob(null, level) {};
    private final Player owner = new Player(level, "Owner", java.util.UUID.randomUUID()) {};

    /** Runs one check interval (the first call checks, the other 19 wait) and returns the check's result. */
    private Recovery check(State state) {
        // The last argument true counts as actively following; passing false is the idle call that
        // resets the stall time.
        Recovery result = CompanionFollowSupport.update(state, buddy, owner, true);
        for (int i = 1; i < CompanionFollowSupport.CHECK_INTERVAL_TICKS; i++) {
            assertEquals(Recovery.NONE, CompanionFollowSupport.update(state, buddy, owner, true));
        }
        return result;
    }

    @Test
    void stalledFollowRetriesAfterThreeChecksAndRelocatesAfterSevenWhenFar() {
        buddy.setPos(0, 65, 0);
        owner.setPos(20, 65, 0);
        State state = new State();
        assertEquals(Recovery.NONE, check(state));
        assertEquals(Recovery.NONE, check(state));
        // With the owner 20 blocks away, checks 1 and 2 give NONE, checks 3 to 6 retry the path,
        // and check 7 relocates.
        for (int i = 3; i < 7; i++) {
            assertEquals(Recovery.RETRY_PATH, check(state), "check " + i);
        }
        assertEquals(Recovery.RELOCATE, check(state));
        assertEquals(Recovery.NONE, check(state), "stall time restarts after relocating");
    }

    @Test
    void nearbyOwnerOnlyRetriesAndProgressOrIdleResetsStall() {
        buddy.setPos(0, 65, 0);
        owner.setPos(3, 65, 0);
        State state = new State();
        for (int i = 1; i <= 2; i++) {
            check(state);
        }
        // One idle update clears the two stalled checks, so the count starts again: two NONE, then
        // a retry on the third.
        assertEquals(Recovery.NONE, CompanionFollowSupport.update(state, buddy, owner, false));
        assertEquals(Recovery.NONE, check(state), "idle call reset the stall time");
        assertEquals(Recovery.NONE, check(state));
        assertEquals(Recovery.RETRY_PATH, check(state));
        // Moving one block toward the owner counts as progress and resets the stall time.
        buddy.setPos(1, 65, 0);
        assertEquals(Recovery.NONE, check(state), "moving a block is progress");
        for (int i = 1; i <= 6; i++) {
            check(state);
        }
        // Seven stalled checks with the owner 3 blocks away and level only retry, where a far
        // owner would already be relocated.
        assertEquals(Recovery.RETRY_PATH, check(state), "close and level: never relocates");

        // Raising the owner 7 blocks relocates on the very next check, because the stall time
        // built up above is kept.
        owner.setPos(3, 72, 0);
        assertEquals(Recovery.RELOCATE, check(state), "large vertical gap without a path, stall time kept");
        // Once a path toward the owner is in progress, the same gap only retries.
        buddy.getNavigation().moveTo(3, 72, 0, 1.0);
        for (int i = 1; i <= 6; i++) {
            check(state);
        }
        assertEquals(Recovery.RETRY_PATH, check(state), "a path in progress rules out the gap relocation");
    }

    @Test
    void comeWindowTightensThresholdsUntilItExpires() {
        buddy.setPos(0, 65, 0);
        owner.setPos(3, 65, 0);
        State state = new State();
        CompanionFollowSupport.markComeRequested(state);
        // With a come request, even a 3-block distance retries from the first check and relocates
        // on the third.
        assertEquals(Recovery.RETRY_PATH, check(state));
        assertEquals(Recovery.RETRY_PATH, check(state));
        assertEquals(Recovery.RELOCATE, check(state));

        State expired = new State();
        CompanionFollowSupport.markComeRequested(expired);
        // Idle updates for the whole urgent window let the request expire, and a later check then
        // behaves like a fresh state.
        for (int i = 0; i < CompanionFollowSupport.COME_URGENT_WINDOW_TICKS; i++) {
            CompanionFollowSupport.update(expired, buddy, owner, false);
        }
        assertEquals(Recovery.NONE, check(expired));
    }

    @Test
    void relocationSkipsUnsafeSpots() {
        owner.setPos(0.5, 65, 0.5);
        // The last argument, 2, keeps every expected result within 2 blocks of the owner's column.
        // With open ground, the owner's own block is chosen.
        assertEquals(new BlockPos(0, 65, 0), CompanionFollowSupport.findSafeRelocationNearOwner(level, owner,
                CompanionForm.DOG, 2));

        // A roof at 66 leaves the owner's column one open spot, at 65: low enough for a dog. The horse's
        // box is 2.2 tall and 1.4 wide, so it also reaches under the roof from every ring-1 column.
        level.setBlock(new BlockPos(0, 66, 0), Blocks.STONE.defaultBlockState());
        assertEquals(new BlockPos(0, 65, 0), CompanionFollowSupport.findSafeRelocationNearOwner(level, owner,
                CompanionForm.DOG, 2));
        // The horse's first fitting spot is the ring-2 corner (-2, -2), because its box reaches
        // under the roof from every ring-1 column.
        assertEquals(new BlockPos(-2, 65, -2), CompanionFollowSupport.findSafeRelocationNearOwner(level, owner,
                CompanionForm.HORSE, 2));
        level.setBlock(new BlockPos(0, 64, 0), Blocks.WATER.defaultBlockState());
        // Water below the owner's block rules that column out, and the dog moves to the ring-1
        // corner (-1, -1).
        assertEquals(new BlockPos(-1, 65, -1), CompanionFollowSupport.findSafeRelocationNearOwner(level, owner,
                CompanionForm.DOG, 2), "not above water");

        // Two open blocks under a roof at 67 hold a dog, but not the bird's 2.2 blocks.
        owner.setPos(20.5, 65, 0.5);
        level.setBlock(new BlockPos(20, 67, 0), Blocks.STONE.defaultBlockState());
        assertEquals(new BlockPos(20, 65, 0), CompanionFollowSupport.findSafeRelocationNearOwner(level, owner,
                CompanionForm.DOG, 2));
        // The bird's 2.2-block height rules out every spot under the roof at 67 within ring 1, so
        // the result is the ring-2 corner (18, -2).
        assertEquals(new BlockPos(18, 65, -2), CompanionFollowSupport.findSafeRelocationNearOwner(level, owner,
                CompanionForm.BIRD, 2));

        owner.setPos(0.5, 67, 10.5);
        // With the owner at y 67, the spot found is at 66, one block lower.
        assertEquals(new BlockPos(0, 66, 10), CompanionFollowSupport.findSafeRelocationNearOwner(level, owner,
                CompanionForm.DOG, 2), "a one-block drop is fine, two are not");
        owner.setPos(0.5, 75, 10.5);
        // With the owner at y 75, nothing within reach qualifies and null is returned, so callers
        // must handle null.
        assertNull(CompanionFollowSupport.findSafeRelocationNearOwner(level, owner, CompanionForm.DOG, 2));
    }
}
