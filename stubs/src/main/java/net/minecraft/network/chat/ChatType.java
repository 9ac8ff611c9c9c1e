// Host stand-in for Minecraft's ChatType: Bound names who a chat message is shown as coming from.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(Component name) {
    }
}
