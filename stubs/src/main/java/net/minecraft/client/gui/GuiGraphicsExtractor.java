// Host stand-in for Minecraft's GuiGraphicsExtractor: records the texts a screen draws, so the host can print them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public List<String> texts() {
        return texts;
    }
}
