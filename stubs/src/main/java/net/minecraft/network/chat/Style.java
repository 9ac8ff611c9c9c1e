// Host stand-in for Minecraft's Style: a text's click event; colour and boldness are asked for but not kept, since the host prints plain text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return this;
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(clickEvent);
    }

    public Style applyFormat(ChatFormatting format) {
        return this;
    }
}
