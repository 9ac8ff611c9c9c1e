// Host stand-in for Minecraft's ParticleOptions: a particle kind that a level can send.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
