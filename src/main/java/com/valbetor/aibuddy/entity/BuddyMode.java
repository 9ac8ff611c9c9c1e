package com.valbetor.aibuddy.entity;

/**
 * What the Buddy is doing for its owner. Gson saves the names inside the identity JSON; entity
 * data keeps the ordinals.
 */
public enum BuddyMode {
    FOLLOW,
    STAY,
    GUARD,
    GUIDE;

    /**
     * Any out-of-range ordinal, negative included, maps to FOLLOW instead of throwing.
     */
    public static BuddyMode fromOrdinalSafe(int ordinal) {
        BuddyMode[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FOLLOW;
    }
}
