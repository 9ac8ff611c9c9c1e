// Host stand-in for Minecraft's Biome: each level of the flat world is one biome.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biome {
    private Biome() {
    }

    public static Holder<Biome> named(String path) {
        return new Holder<>(ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", path)), new Biome());
    }
}
