// Host stand-in for Minecraft's ServerPlayer: the joined player; messages to it are printed to stdout as
// "[to <name>] <text>" (overlay: "[overlay to <name>] <text>"; a clickable piece is followed by its command) and kept;
// the host sets its movement keys.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<String> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    private Input lastClientInput = Input.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID id) {
        super(level, name, id);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        String line = (overlay ? "[overlay to " : "[to ") + getScoreboardName() + "] " + printed(message);
        receivedMessages.add(line);
        System.out.println(line);
    }

    // The text as shown, with each clickable piece followed by what clicking it does: "[FOLLOW](/buddy follow)".
    private static String printed(Component message) {
        StringBuilder siblings = new StringBuilder();
        StringBuilder printedSiblings = new StringBuilder();
        for (Component sibling : message.getSiblings()) {
            siblings.append(sibling.getString());
            printedSiblings.append(printed(sibling));
        }
        String all = message.getString();
        String own = all.substring(0, all.length() - siblings.length());
        if (message.getStyle().getClickEvent() instanceof ClickEvent.RunCommand run) {
            own += "(" + run.command() + ")";
        } else if (message.getStyle().getClickEvent() instanceof ClickEvent.SuggestCommand suggest) {
            own += "(type " + suggest.command().strip() + " ...)";
        }
        return own + printedSiblings;
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    /** Every line sent to this player so far, as printed. */
    public List<String> receivedMessages() {
        return List.copyOf(receivedMessages);
    }

    /** The movement keys the player's client holds. */
    public Input getLastClientInput() {
        return lastClientInput;
    }

    /** Host use: the keys the player holds now. */
    public void setLastClientInput(Input input) {
        lastClientInput = input == null ? Input.EMPTY : input;
    }

    /** The sneak key gets a riding player off. */
    @Override
    public void tick() {
        super.tick();
        if (isPassenger() && lastClientInput.shift()) {
            stopRiding();
        }
    }
}
