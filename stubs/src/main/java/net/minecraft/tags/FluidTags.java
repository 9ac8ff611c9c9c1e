// Host stand-in for Minecraft's FluidTags: the fluid groups the mod tests for.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, Identifier.fromNamespaceAndPath("minecraft", "water"));

    private FluidTags() {
    }
}
