// Host stand-in for Minecraft's Block: a named block kind; solid ones collide.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(String id, boolean solid) {
        this.id = id;
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
