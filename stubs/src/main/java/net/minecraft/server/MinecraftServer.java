// Host stand-in for Minecraft's MinecraftServer: the server that owns the levels and ticks them.
package net.minecraft.server;

public class MinecraftServer {
}
