// Host stand-in for Minecraft's BlockEntity: the extra data a level keeps for one block.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    /** Nothing to mark: the level writes every block entity each time it saves. */
    public void setChanged() {
    }
}
