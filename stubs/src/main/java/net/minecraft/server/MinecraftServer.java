// Host stand-in for Minecraft's MinecraftServer: overworld, nether, end and the player list; runs queued tasks, ticks the levels, saves the world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** A server on the world folder worldDir (null: nothing is saved), loading what the folder holds. */
    public MinecraftServer(Path worldDir) {
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            Path dir = worldDir == null ? null
                    : worldDir.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
            levels.put(dimension, new ServerLevel(this, dimension, dir));
        }
        for (ServerLevel level : levels.values()) {
            level.load();
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public boolean isDedicatedServer() {
        return false;
    }

    /** Runs the task on the server thread at the start of the next tick; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One tick: the queued tasks, every level (its clock and entities), then END_SERVER_TICK. */
    public void tickServer() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Writes every level (blocks, entities, saved data) to the world folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.save();
        }
    }
}
