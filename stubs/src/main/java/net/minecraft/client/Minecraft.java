// Host stand-in for Minecraft's client: the player and level it sees, its screen, tasks for its next tick, the narrator.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Set by the host while its player is in the game; null otherwise. */
    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final GameNarrator narrator = new GameNarrator();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** From any thread: runs on the client's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    /** One client tick, after each server tick: the queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
