/*
 * Fur marking patterns with display labels; next() moves through them in declaration order and
 * wraps from BACK_PATCH back to SADDLE.
 */
package com.valbetor.aibuddy.customization;

public enum BuddyFurPattern {
    SADDLE("Saddle + Face Patch"),
    SOLID("Solid"),
    FACE_PATCH("Face Patch"),
    BACK_PATCH("Back Patch");

    private final String displayName;

    BuddyFurPattern(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public BuddyFurPattern next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
