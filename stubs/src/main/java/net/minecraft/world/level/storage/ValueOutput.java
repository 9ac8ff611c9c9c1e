// Host stand-in for Minecraft's ValueOutput: named values an entity writes when saved (see standin.JsonValues).
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);
}
