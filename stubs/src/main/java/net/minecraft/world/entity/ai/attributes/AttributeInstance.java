// Host stand-in for Minecraft's AttributeInstance: one entity's value of an attribute (its base value; no modifiers).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = attribute.sanitizeValue(baseValue);
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        baseValue = attribute.sanitizeValue(value);
    }

    public double getValue() {
        return baseValue;
    }
}
