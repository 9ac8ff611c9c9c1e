// Host stand-in for Fabric's ServerPlayNetworking: payloads between the server and the client side in the same process.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    // The client side's receivers by payload type, filled by the client part of the host; it gets the player the payload was sent to.
    public static final Map<CustomPacketPayload.Type<?>, BiConsumer<ServerPlayer, CustomPacketPayload>> CLIENT_RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id() + ": its payload type is not registered");
        }
        RECEIVERS.put(type, handler);
    }

    // Server to client, printed as "[payload to <name>] <type id>": the decoded copy goes to the client receiver for its type, or is dropped when there is none.
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        System.out.println("[payload to " + player.getScoreboardName() + "] " + received.type().id());
        BiConsumer<ServerPlayer, CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(received.type());
        if (receiver != null) {
            receiver.accept(player, received);
        }
    }

    // Client to server, as sent by the given player: the decoded copy goes to the receiver registered for its type.
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(received.type());
        if (handler != null) {
            handler.receive(received, new Context(player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }
}
