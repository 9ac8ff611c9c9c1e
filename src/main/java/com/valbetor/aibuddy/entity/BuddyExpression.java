/*
 * Lists the companion's expressions and offers a lookup by ordinal that never fails.
 */
package com.valbetor.aibuddy.entity;

public enum BuddyExpression {
    NORMAL,
    CURIOUS,
    TALKING,
    SAD,
    EXCITED,
    SNIFFING,
    DIGGING,
    CHEWING,
    YAWNING,
    SCRATCHING,
    BEGGING,
    BARKING,
    JUMPING,
    ROLLING;

    public static BuddyExpression fromOrdinalSafe(int ordinal) {
        BuddyExpression[] values = values();
        // Any ordinal out of range, such as -1 or 14, falls back to NORMAL.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NORMAL;
    }
}
