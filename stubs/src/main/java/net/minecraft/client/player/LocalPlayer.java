// Host stand-in for Minecraft's LocalPlayer: the client's view of the host's player, in the same process.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class LocalPlayer {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The server's player this client plays as: payloads go to and come from it. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public float distanceTo(Entity entity) {
        return serverPlayer.distanceTo(entity);
    }

    /** Shown in the player's chat. */
    public void sendSystemMessage(Component message) {
        serverPlayer.sendSystemMessage(message);
    }
}
