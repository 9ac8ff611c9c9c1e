// Host stand-in for Minecraft's DimensionDataStorage: a level's saved data, kept as <folder>/<namespace>/<path>.json through each type's Codec.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    /** dataDir null keeps everything in memory. */
    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = read(type);
            if (data == null) {
                data = type.constructor().get();
                data.setDirty();
            }
            cache.put(type, data);
        }
        return data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileOf(type);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // The type's dataFixType is ignored here; Minecraft upgrades older saved data through
            // the data fixer before decoding it.
            return type.codec().decodeJson(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every dirty data to its file. */
    public synchronized void save() {
        if (dataDir == null) {
            return;
        }
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            if (e.getValue().isDirty()) {
                write(e.getKey(), e.getValue());
                e.getValue().setDirty(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = fileOf(type);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, type.codec().encodeJson((T) data).toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path fileOf(SavedDataType<?> type) {
        return dataDir == null ? null : dataDir.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }
}
