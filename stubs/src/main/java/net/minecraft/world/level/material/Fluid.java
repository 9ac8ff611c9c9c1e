// Host stand-in for Minecraft's Fluid: the kind of thing fluid tags group (water and lava are blocks here).
package net.minecraft.world.level.material;

public final class Fluid {
    private Fluid() {
    }
}
