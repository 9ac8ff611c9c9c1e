/*
 * Checks that BuddyExpression.fromOrdinalSafe returns the matching constant for valid ordinals,
 * including the last, and NORMAL for ordinals just past either end.
 */
package com.valbetor.aibuddy.entity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BuddyExpressionTest {
    @Test
    void fromOrdinalSafeFallsBackToNormal() {
        assertEquals(BuddyExpression.DIGGING, BuddyExpression.fromOrdinalSafe(BuddyExpression.DIGGING.ordinal()));
        assertEquals(BuddyExpression.ROLLING, BuddyExpression.fromOrdinalSafe(BuddyExpression.values().length - 1));
        assertEquals(BuddyExpression.NORMAL, BuddyExpression.fromOrdinalSafe(BuddyExpression.values().length));
        assertEquals(BuddyExpression.NORMAL, BuddyExpression.fromOrdinalSafe(-1));
    }
}
