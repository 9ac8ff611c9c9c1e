// Host stand-in for Minecraft's Heightmap: the kinds of column height a level reports.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** The first block above the highest solid or fluid block. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
