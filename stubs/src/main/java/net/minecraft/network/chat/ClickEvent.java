// Host stand-in for Minecraft's ClickEvent: what clicking a piece of chat does (run or suggest a command).
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }
}
