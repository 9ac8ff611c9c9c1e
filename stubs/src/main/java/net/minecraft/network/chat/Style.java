// Host stand-in for Minecraft's Style: a text's colour, boldness and click event; each with* gives a new style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, null);

    private final ChatFormatting color;
    private final boolean bold;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, boolean bold, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, clickEvent);
    }

    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? withColor(format) : new Style(color, true, clickEvent);
    }
}
