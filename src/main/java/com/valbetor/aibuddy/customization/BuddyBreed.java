/*
 * Dog breed choices with readable names; next() moves to the following constant in declaration
 * order and wraps from ROTTWEILER back to LABRADOR.
 */
package com.valbetor.aibuddy.customization;

public enum BuddyBreed {
    LABRADOR("Labrador"),
    GOLDEN("Golden Retriever"),
    SHEPHERD("German Shepherd"),
    HUSKY("Husky"),
    ROTTWEILER("Rottweiler");

    private final String displayName;

    BuddyBreed(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public BuddyBreed next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
