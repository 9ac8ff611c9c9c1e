// Host stand-in for Minecraft's Registry: ids to values and back, filled by register.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        synchronized (registry) {
            V old = registry.byId.get(id);
            if (old != null && old != value) {
                throw new IllegalStateException("Duplicate registration of " + id + " in " + registry.key.identifier());
            }
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    /** The value's id, or null when it is not registered. */
    public synchronized Identifier getKey(T value) {
        return byValue.get(value);
    }

    /** The value with this id, or null. */
    public synchronized T getValue(Identifier id) {
        return byId.get(id);
    }
}
