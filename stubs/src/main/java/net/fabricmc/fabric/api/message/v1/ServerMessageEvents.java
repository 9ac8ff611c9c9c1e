// Host stand-in for Fabric's ServerMessageEvents: the host asks ALLOW_CHAT_MESSAGE before it broadcasts a player's chat.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    // False from any listener keeps the message from being broadcast; later listeners are not asked.
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(listeners -> (message, sender, params) -> {
        for (AllowChatMessage listener : listeners) {
            if (!listener.allowChatMessage(message, sender, params)) {
                return false;
            }
        }
        return true;
    });

    private ServerMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChatMessage {
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }
}
