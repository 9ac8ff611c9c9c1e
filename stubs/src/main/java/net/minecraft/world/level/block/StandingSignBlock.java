// Host stand-in for Minecraft's StandingSignBlock: a sign on the ground, which keeps its text in a SignBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StandingSignBlock extends Block {
    public StandingSignBlock(String id) {
        super(id, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignBlockEntity();
    }
}
