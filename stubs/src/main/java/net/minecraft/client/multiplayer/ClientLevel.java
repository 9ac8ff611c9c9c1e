// Host stand-in for Minecraft's ClientLevel: the client's view of the level its player is in, whose entities serve as the client's.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ClientLevel {
    private final ServerPlayer player;

    public ClientLevel(ServerPlayer player) {
        this.player = player;
    }

    public Entity getEntity(int id) {
        return player.level().getEntity(id);
    }
}
