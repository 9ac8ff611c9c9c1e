/*
 * Voice choices, each pairing a display label with the lowercase id returned by apiId(); next()
 * steps through them in declaration order and wraps from DIANA back to TROY, so repeated calls
 * visit all six.
 */
package com.valbetor.aibuddy.customization;

public enum BuddyVoice {
    TROY("Troy", "troy"),
    AUSTIN("Austin", "austin"),
    DANIEL("Daniel", "daniel"),
    HANNAH("Hannah", "hannah"),
    AUTUMN("Autumn", "autumn"),
    DIANA("Diana", "diana");

    private final String displayName;
    private final String apiId;

    BuddyVoice(String displayName, String apiId) {
        this.displayName = displayName;
        this.apiId = apiId;
    }

    public String displayName() {
        return displayName;
    }

    public String apiId() {
        return apiId;
    }

    public BuddyVoice next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
