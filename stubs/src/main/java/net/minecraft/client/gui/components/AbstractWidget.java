// Host stand-in for Minecraft's AbstractWidget: a screen's widget with bounds, a message and whether it takes input.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getY() {
        return y;
    }

    public Component getMessage() {
        return message;
    }

    /** How the host prints the widget. */
    public abstract String describe();
}
