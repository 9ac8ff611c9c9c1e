// Host stand-in for Minecraft's Font: nothing is drawn, so it only stands for the font widgets and texts are drawn with.
package net.minecraft.client.gui;

public class Font {
}
