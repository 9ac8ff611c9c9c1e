// Host stand-in for Minecraft's ValueInput: named values an entity reads back when loaded (see standin.JsonValues).
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    Optional<String> getString(String key);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    boolean getBooleanOr(String key, boolean fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);
}
