// Host stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Only eight of Minecraft's many sound events are defined here.
 */
public final class SoundEvents {
    public static final SoundEvent FOX_AMBIENT = of("entity.fox.ambient");
    public static final SoundEvent FOX_HURT = of("entity.fox.hurt");
    public static final SoundEvent HORSE_AMBIENT = of("entity.horse.ambient");
    public static final SoundEvent HORSE_ANGRY = of("entity.horse.angry");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent PARROT_AMBIENT = of("entity.parrot.ambient");
    public static final SoundEvent PARROT_FLY = of("entity.parrot.fly");
    public static final SoundEvent WOLF_SHAKE = of("entity.wolf.shake");

    private SoundEvents() {
    }

    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
