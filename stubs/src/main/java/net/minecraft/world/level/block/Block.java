// Host stand-in for Minecraft's Block: a named block kind, registered under its id; solid ones collide.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(String id, boolean solid) {
        this.id = id;
        this.solid = solid;
        this.defaultState = new BlockState(this);
        Registry.register(BuiltInRegistries.BLOCK, Identifier.parse(id), this);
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

    /** The block entity a level keeps for this block, or null for plain blocks. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
