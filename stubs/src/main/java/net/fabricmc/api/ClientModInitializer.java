// Host stand-in for Fabric's ClientModInitializer: the mod's client entrypoint, called once by the host after the main one.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
