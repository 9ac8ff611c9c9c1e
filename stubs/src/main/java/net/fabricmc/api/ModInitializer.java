// Host stand-in for Fabric's ModInitializer: the mod's main entrypoint, called once by the host at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
