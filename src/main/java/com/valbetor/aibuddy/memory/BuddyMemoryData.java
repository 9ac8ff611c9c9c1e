/*
 * Per-buddy memory that round-trips through Gson: home, named waypoints, last death spot, current
 * goal and build plan. Names match ignoring case and surrounding spaces, and parsing never throws;
 * it falls back to an empty memory.
 */
package com.valbetor.aibuddy.memory;

import com.valbetor.aibuddy.util.ResourceTarget;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuddyMemoryData {
    private static final Gson GSON = new GsonBuilder().create();

    public NamedLocation home;
    /**
     * Insertion-ordered; each key keeps the spelling of its latest save.
     */
    public Map<String, NamedLocation> locations = new LinkedHashMap<>();
    public NamedLocation lastDeathLocation;
    public String currentGoal;
    public BuildPlan currentBuildPlan;

    /**
     * Transient, so Gson neither writes nor restores these two; after a reload they are null and
     * false.
     */
    public transient ResourceTarget currentResourceTarget;
    public transient boolean resourceArrivalAnnounced;

    public static BuddyMemoryData empty() {
        return new BuddyMemoryData();
    }

    public NamedLocation findLocation(String name) {
        if (name == null) return null;
        String wanted = name.trim();
        for (Map.Entry<String, NamedLocation> e : locations.entrySet()) {
            if (e.getKey().equalsIgnoreCase(wanted)) return e.getValue();
        }
        return null;
    }

    /**
     * The name must be non-null. An existing key equal ignoring case is removed first, so saving
     * "Base" then "base" leaves one entry, "base", moved to the end of the order.
     */
    public void rememberLocation(String name, NamedLocation loc) {
        String clean = name.trim();
        String existing = null;
        for (String key : locations.keySet()) {
            if (key.equalsIgnoreCase(clean)) {
                existing = key;
                break;
            }
        }
        if (existing != null) locations.remove(existing);
        locations.put(clean, loc);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public static BuddyMemoryData fromJson(String json) {
        // Blank input, a null parse result and malformed JSON all give an empty memory rather than
        // an error.
        if (json == null || json.isBlank()) return empty();
        try {
            BuddyMemoryData data = GSON.fromJson(json, BuddyMemoryData.class);
            return data == null ? empty() : data;
        } catch (RuntimeException ignored) {
            return empty();
        }
    }
}
