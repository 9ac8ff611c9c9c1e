// Host stand-in for Minecraft's PlayerChatMessage: the text a player typed into chat.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
