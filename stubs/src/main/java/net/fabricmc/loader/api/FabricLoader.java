// Host stand-in for Fabric's FabricLoader: tells the mod where its config folder is (set by the host).
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static Path configDir = Path.of("run", "config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public static void setConfigDir(Path dir) {
        configDir = dir;
    }

    public Path getConfigDir() {
        return configDir;
    }
}
