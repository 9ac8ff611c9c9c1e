/*
 * A saved point: the dimension id as text, double coordinates and the wall-clock time in
 * milliseconds when it was stored.
 */
package com.valbetor.aibuddy.memory;

public class NamedLocation {
    public String dimension;
    public double x;
    public double y;
    public double z;
    public long savedAtMillis;

    public NamedLocation() {}

    public NamedLocation(String dimension, double x, double y, double z) {
        // Stamps the current system time; use the five-argument form to keep an existing time.
        this(dimension, x, y, z, System.currentTimeMillis());
    }

    public NamedLocation(String dimension, double x, double y, double z, long savedAtMillis) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.savedAtMillis = savedAtMillis;
    }
}
