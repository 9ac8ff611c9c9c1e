/*
 * Plain data for a planned build: a name, three dimensions and material counts keyed by string,
 * with a no-argument constructor Gson can use.
 */
package com.valbetor.aibuddy.memory;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuildPlan {
    public String name = "";
    public int width;
    public int length;
    public int height;
    public Map<String, Integer> materials = new LinkedHashMap<>();

    public BuildPlan() {}

    public BuildPlan(String name, int width, int length, int height, Map<String, Integer> materials) {
        this.name = name;
        this.width = width;
        this.length = length;
        this.height = height;
        // Stores the caller's map itself, not a copy.
        this.materials = materials;
    }
}
