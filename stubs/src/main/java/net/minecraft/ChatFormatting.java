// Host stand-in for Minecraft's ChatFormatting: the text colours and the bold format the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    RED,
    GREEN,
    AQUA,
    GOLD,
    WHITE,
    BOLD
}
