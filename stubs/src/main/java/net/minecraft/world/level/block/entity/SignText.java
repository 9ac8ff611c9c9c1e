// Host stand-in for Minecraft's SignText: the four lines of one face of a sign (immutable).
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] lines;

    public SignText() {
        this(new Component[] {Component.literal(""), Component.literal(""), Component.literal(""), Component.literal("")});
    }

    private SignText(Component[] lines) {
        this.lines = lines;
    }

    public SignText setMessage(int line, Component text) {
        Component[] copy = lines.clone();
        copy[line] = text;
        return new SignText(copy);
    }

    public Component getMessage(int line) {
        return lines[line];
    }
}
