// Host stand-in for Minecraft's DataFixTypes: the kinds of saved data (no upgrades are run here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
