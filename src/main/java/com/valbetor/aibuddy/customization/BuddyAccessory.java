/*
 * A fixed set of accessory choices, each with a display label; next() steps through them in
 * declaration order and wraps from GOGGLES back to NONE.
 */
package com.valbetor.aibuddy.customization;

public enum BuddyAccessory {
    NONE("None"),
    BANDANA("Bandana"),
    HARNESS("Harness"),
    BACKPACK("Backpack"),
    GOGGLES("Goggles");

    private final String displayName;

    BuddyAccessory(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public BuddyAccessory next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
