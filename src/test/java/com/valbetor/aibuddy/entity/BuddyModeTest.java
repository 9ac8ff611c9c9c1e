/*
 * Checks that BuddyMode.fromOrdinalSafe returns the matching constant for valid ordinals, with
 * GUIDE as the last one, and FOLLOW for -1 or one past the end.
 */
package com.valbetor.aibuddy.entity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BuddyModeTest {
    @Test
    void fromOrdinalSafeFallsBackToFollow() {
        assertEquals(BuddyMode.GUARD, BuddyMode.fromOrdinalSafe(BuddyMode.GUARD.ordinal()));
        assertEquals(BuddyMode.GUIDE, BuddyMode.fromOrdinalSafe(BuddyMode.values().length - 1));
        assertEquals(BuddyMode.FOLLOW, BuddyMode.fromOrdinalSafe(BuddyMode.values().length));
        assertEquals(BuddyMode.FOLLOW, BuddyMode.fromOrdinalSafe(-1));
    }
}
