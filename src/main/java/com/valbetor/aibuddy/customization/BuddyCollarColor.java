/*
 * Collar colour choices, each with a display label; next() steps through them in declaration order
 * and wraps from GOLD back to RED.
 */
package com.valbetor.aibuddy.customization;

public enum BuddyCollarColor {
    RED("Red"),
    BLUE("Blue"),
    GREEN("Green"),
    PURPLE("Purple"),
    BLACK("Black"),
    GOLD("Gold");

    private final String displayName;

    BuddyCollarColor(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public BuddyCollarColor next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
