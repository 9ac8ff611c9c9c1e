// Host stand-in for Minecraft's narrator: what it would speak is printed.
package net.minecraft.client;

public class GameNarrator {
    public void narrateSystemImmediately(String text) {
        System.out.println("[narrator] " + text);
    }
}
