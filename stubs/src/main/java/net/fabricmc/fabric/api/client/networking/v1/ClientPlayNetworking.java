// Host stand-in for Fabric's ClientPlayNetworking: the client's side of ServerPlayNetworking, in the same process.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    // Payloads the server sends reach the handler when they are sent to the player this client plays as.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id() + ": its payload type is not registered");
        }
        ServerPlayNetworking.CLIENT_RECEIVERS.put(type, (player, payload) -> {
            Minecraft client = Minecraft.getInstance();
            if (client.player != null && client.player.serverPlayer() == player) {
                handler.receive((T) payload, new Context(client));
            }
        });
    }

    // Client to server, as sent by the client's player.
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            throw new IllegalStateException("Cannot send a payload while not in a world");
        }
        ServerPlayNetworking.receive(client.player.serverPlayer(), payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
