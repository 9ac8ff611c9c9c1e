// Host stand-in for Minecraft's ServerLevel: a level of the server with its saved data, players and particles, saved as JSON in its folder.
package net.minecraft.server.level;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import standin.JsonValues;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path dir;
    private final DimensionDataStorage dataStorage;

    /** dir is this level's folder in the world, or null to keep everything in memory. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dir) {
        super(dimension);
        this.server = server;
        this.dir = dir;
        this.dataStorage = new DimensionDataStorage(dir == null ? null : dir.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public long getOverworldClockTime() {
        return server.overworld().getDayTime();
    }

    @Override
    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, EVERYWHERE);
    }

    public Entity getEntity(UUID uuid) {
        List<Entity> found = getEntitiesOfClass(Entity.class, EVERYWHERE, e -> e.getUUID().equals(uuid));
        return found.isEmpty() ? null : found.get(0);
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        recordEffect(String.format("%d %s at %.1f %.1f %.1f", count, type, x, y, z));
        // Counts every player in this level; Minecraft's ServerLevel counts only the players close
        // enough to be sent the particles.
        return players().size();
    }

    /** Particles shown to one player only. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        recordEffect(String.format("%d %s at %.1f %.1f %.1f for %s", count, type, x, y, z, player.getScoreboardName()));
        // Only the level is checked, and overrideLimiter and alwaysShow are ignored; Minecraft
        // also refuses players beyond its distance limit.
        return player.level() == this;
    }

    // Saving: level.json holds the clock, the weather and the changed blocks (with sign text);
    // entities.json every entity but the players; data/ the saved data.

    public void save() {
        if (dir == null) {
            return;
        }
        JsonObject level = new JsonObject();
        level.addProperty("gameTime", getGameTime());
        level.addProperty("dayTime", getDayTime());
        level.addProperty("raining", isRaining());
        level.addProperty("thundering", isThundering());
        JsonArray blocks = new JsonArray();
        for (Map.Entry<BlockPos, BlockState> e : changedBlocks().entrySet()) {
            JsonObject block = new JsonObject();
            block.addProperty("x", e.getKey().getX());
            block.addProperty("y", e.getKey().getY());
            block.addProperty("z", e.getKey().getZ());
            block.addProperty("block", e.getValue().getBlock().getId());
            if (getBlockEntity(e.getKey()) instanceof SignBlockEntity sign) {
                block.add("front", signLines(sign.getText(true)));
                block.add("back", signLines(sign.getText(false)));
                block.addProperty("waxed", sign.isWaxed());
            }
            blocks.add(block);
        }
        level.add("blocks", blocks);

        JsonArray entities = new JsonArray();
        for (Entity entity : getEntitiesOfClass(Entity.class, EVERYWHERE)) {
            Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            // Players are left out; Minecraft keeps player data apart, in the world's playerdata
            // folder.
            if (entity instanceof Player || type == null) {
                continue;
            }
            JsonObject data = new JsonObject();
            entity.saveWithoutId(JsonValues.output(data));
            data.addProperty("id", type.toString());
            entities.add(data);
        }
        write(dir.resolve("level.json"), level);
        write(dir.resolve("entities.json"), entities);
        dataStorage.save();
    }

    /** Reads what save wrote, if the folder has it. */
    public void load() {
        if (dir == null || !Files.isRegularFile(dir.resolve("level.json"))) {
            return;
        }
        JsonObject level = read(dir.resolve("level.json")).getAsJsonObject();
        setGameTime(level.get("gameTime").getAsLong());
        setDayTime(level.get("dayTime").getAsLong());
        setWeather(level.get("raining").getAsBoolean(), level.get("thundering").getAsBoolean());
        for (JsonElement element : level.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            BlockPos pos = new BlockPos(block.get("x").getAsInt(), block.get("y").getAsInt(), block.get("z").getAsInt());
            Block kind = BuiltInRegistries.BLOCK.getValue(Identifier.parse(block.get("block").getAsString()));
            if (kind == null) {
                continue;
            }
            // Each loaded block gets its default state; Minecraft saves and restores the full
            // state with its properties.
            setBlock(pos, kind.defaultBlockState());
            if (getBlockEntity(pos) instanceof SignBlockEntity sign && block.has("front")) {
                sign.setText(signText(block.getAsJsonArray("front")), true);
                sign.setText(signText(block.getAsJsonArray("back")), false);
                sign.setWaxed(block.get("waxed").getAsBoolean());
            }
        }
        Path entitiesFile = dir.resolve("entities.json");
        if (Files.isRegularFile(entitiesFile)) {
            List<Entity> loaded = new ArrayList<>();
            for (JsonElement element : read(entitiesFile).getAsJsonArray()) {
                JsonObject data = element.getAsJsonObject();
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(data.get("id").getAsString()));
                if (type == null) {
                    continue;
                }
                Entity entity = type.create(this);
                entity.load(JsonValues.input(data));
                loaded.add(entity);
            }
            for (Entity entity : loaded) {
                addFreshEntity(entity);
            }
        }
    }

    /**
     * Only the plain text of the four lines is kept; colors, glow and styles, which Minecraft's
     * sign data keeps, are dropped.
     */
    private static JsonArray signLines(SignText text) {
        JsonArray lines = new JsonArray();
        for (int i = 0; i < 4; i++) {
            lines.add(text.getMessage(i).getString());
        }
        return lines;
    }

    private static SignText signText(JsonArray lines) {
        SignText text = new SignText();
        for (int i = 0; i < 4; i++) {
            text = text.setMessage(i, Component.literal(lines.get(i).getAsString()));
        }
        return text;
    }

    private static JsonElement read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path file, JsonElement json) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
