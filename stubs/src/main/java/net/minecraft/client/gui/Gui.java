// Host stand-in for Minecraft's Gui: the open screen; opening one builds it and the host prints it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** The scaled size of an 854 x 480 window at GUI scale 2. */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Null closes the open screen. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, WIDTH, HEIGHT);
            System.out.println(String.join("\n", describeScreen()));
        } else if (old != null) {
            System.out.println("[screen] closed");
        }
    }

    /**
     * The open screen as the player sees it: its title, the texts it draws, then its widgets row by
     * row: [button], (disabled button), {text box: value}.
     */
    public List<String> describeScreen() {
        List<String> lines = new ArrayList<>();
        if (screen == null) {
            return lines;
        }
        lines.add("[screen] " + screen.getTitle().getString());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        for (String text : graphics.texts()) {
            lines.add("[screen]   " + text);
        }
        Map<Integer, StringBuilder> rows = new TreeMap<>();
        for (AbstractWidget widget : screen.widgets()) {
            StringBuilder row = rows.computeIfAbsent(widget.getY(), y -> new StringBuilder("[screen]  "));
            row.append(' ').append(widget.describe());
        }
        rows.values().forEach(row -> lines.add(row.toString()));
        return lines;
    }
}
