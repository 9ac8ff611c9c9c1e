/*
 * Fur colour choices with display labels; next() steps through them in declaration order and wraps
 * from GRAY back to CLASSIC.
 */
package com.valbetor.aibuddy.customization;

public enum BuddyFurColor {
    CLASSIC("Classic"),
    BLACK("Black"),
    GOLDEN("Golden"),
    CREAM("Cream"),
    GRAY("Gray");

    private final String displayName;

    BuddyFurColor(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public BuddyFurColor next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
