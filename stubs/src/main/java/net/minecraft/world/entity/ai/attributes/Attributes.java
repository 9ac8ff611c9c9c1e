// Host stand-in for Minecraft's Attributes: the attributes the mod reads and sets.
package net.minecraft.world.entity.ai.attributes;

/**
 * Plain unregistered Attribute constants here, whereas Minecraft's Attributes fields are registry
 * Holder<Attribute> values.
 */
public final class Attributes {
    public static final Attribute ARMOR = new Attribute("minecraft:armor", 0.0, 0.0, 30.0);
    public static final Attribute MAX_HEALTH = new Attribute("minecraft:max_health", 20.0, 1.0, 1024.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("minecraft:movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute FLYING_SPEED = new Attribute("minecraft:flying_speed", 0.4, 0.0, 1024.0);
    public static final Attribute FOLLOW_RANGE = new Attribute("minecraft:follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("minecraft:attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("minecraft:knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute JUMP_STRENGTH = new Attribute("minecraft:jump_strength", 0.42, 0.0, 32.0);

    private Attributes() {
    }
}
