// Host stand-in for Minecraft's Attribute: a named value kind with its default and range.
package net.minecraft.world.entity.ai.attributes;

/**
 * Concrete and ranged here; in Minecraft, Attribute is abstract and RangedAttribute does the
 * clamping.
 */
public class Attribute {
    private final String id;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String id, double defaultValue, double min, double max) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        return id;
    }
}
