// Host stand-in for Minecraft's ChatFormatting: the text colours and the bold format the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(true),
    GRAY(true),
    RED(true),
    GREEN(true),
    AQUA(true),
    GOLD(true),
    WHITE(true),
    BOLD(false);

    private final boolean color;

    ChatFormatting(boolean color) {
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }
}
