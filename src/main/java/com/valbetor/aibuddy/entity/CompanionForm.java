/*
 * Defines the three companion forms and, for each, the set of capabilities it supports. Each
 * form's set is built on demand: it starts from the abilities common to all forms and adds that
 * form's own abilities. Callers can ask for the whole set, test one capability, get a display
 * label, or parse a stored name back into a form with a fallback.
 */
package com.valbetor.aibuddy.entity;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** The companion forms and the capabilities each one supports. */
public enum CompanionForm {
    DOG,
    HORSE,
    BIRD;

    public enum Capability {
        GROUND, RIDEABLE, FLYING,
        FOLLOW, STAY, SIT, GUARD, COME,
        GUIDE, RESOURCE_SCAN, DANGER_SCAN, BUILD_HELP,
        MEMORY, AI_CHAT,
        DIG,
        // aerial capabilities
        TAKE_OFF, LAND, FLY_TO, CIRCLE, GLIDE
    }

    // Abilities shared by every form are listed once here rather than repeated per form.
    private static final Set<Capability> SHARED = EnumSet.of(
            Capability.FOLLOW, Capability.STAY, Capability.COME,
            Capability.GUIDE, Capability.MEMORY, Capability.AI_CHAT,
            Capability.DANGER_SCAN, Capability.RESOURCE_SCAN, Capability.BUILD_HELP);

    public Set<Capability> capabilities() {
        // copyOf gives a new mutable set on every call, so the per-form additions never leak into
        // SHARED or into another form's result.
        EnumSet<Capability> caps = EnumSet.copyOf(SHARED);
        switch (this) {
            case DOG -> {
                caps.add(Capability.GROUND);
                caps.add(Capability.SIT);
                caps.add(Capability.GUARD);
                caps.add(Capability.DIG);
            }
            case HORSE -> {
                caps.add(Capability.GROUND);
                caps.add(Capability.RIDEABLE);
                caps.add(Capability.GUARD);
            }
            case BIRD -> {
                caps.add(Capability.GROUND);
                caps.add(Capability.RIDEABLE);
                caps.add(Capability.GUARD);
                caps.add(Capability.FLYING);
                caps.add(Capability.TAKE_OFF);
                caps.add(Capability.LAND);
                // FLY_TO/CIRCLE/GLIDE deliberately NOT added here.
            }
        }
        return caps;
    }

    /**
     * Rebuilds the full set on each call. For example, BIRD.supports(FLYING) is true and
     * DOG.supports(RIDEABLE) is false.
     */
    public boolean supports(Capability capability) {
        return capabilities().contains(capability);
    }

    public String displayName() {
        return switch (this) { case DOG -> "Dog"; case HORSE -> "Horse"; case BIRD -> "Bird"; };
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " horse " parses to HORSE. A null name or an
     * unknown name returns fallback exactly as given, even if fallback is null.
     */
    public static CompanionForm fromNameSafe(String name, CompanionForm fallback) {
        if (name == null) return fallback;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
