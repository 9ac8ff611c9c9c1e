// Host stand-in for Minecraft's Level: a flat world of block states (bedrock, stone, dirt,
// grass at the top, air above) with ores, sand and gravel placed from a fixed seed.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final int SURFACE_Y = 64;
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final long SEED = 20241217L;
    private static final Block[] ORES = {
            Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.GOLD_ORE,
            Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DIAMOND_ORE, Blocks.EMERALD_ORE};

    private final Map<BlockPos, BlockState> changed = new HashMap<>();

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= getMaxY()
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = changed.get(pos);
        return state != null ? state : generated(pos).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        changed.put(pos, state);
        return true;
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().isSolid()
                            && box.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static Block generated(BlockPos pos) {
        int y = pos.getY();
        if (y > SURFACE_Y || y < MIN_Y) {
            return Blocks.AIR;
        }
        if (y == MIN_Y) {
            return Blocks.BEDROCK;
        }
        long h = hash(pos.getX(), y, pos.getZ());
        if (y == SURFACE_Y) {
            // Patches of sand and gravel break up the grass.
            long patch = hash(Math.floorDiv(pos.getX(), 8), 0, Math.floorDiv(pos.getZ(), 8)) % 16;
            return patch == 0 ? Blocks.SAND : patch == 1 ? Blocks.GRAVEL : Blocks.GRASS_BLOCK;
        }
        if (y > SURFACE_Y - 4) {
            return Blocks.DIRT;
        }
        if (h % 100 == 0) {
            Block ore = ORES[(int) ((h / 100) % ORES.length)];
            return y < 0 ? deepslateOf(ore) : ore;
        }
        return y < 0 ? Blocks.DEEPSLATE : Blocks.STONE;
    }

    private static Block deepslateOf(Block ore) {
        if (ore == Blocks.COAL_ORE) return Blocks.DEEPSLATE_COAL_ORE;
        if (ore == Blocks.IRON_ORE) return Blocks.DEEPSLATE_IRON_ORE;
        if (ore == Blocks.COPPER_ORE) return Blocks.DEEPSLATE_COPPER_ORE;
        if (ore == Blocks.GOLD_ORE) return Blocks.DEEPSLATE_GOLD_ORE;
        if (ore == Blocks.REDSTONE_ORE) return Blocks.DEEPSLATE_REDSTONE_ORE;
        if (ore == Blocks.LAPIS_ORE) return Blocks.DEEPSLATE_LAPIS_ORE;
        if (ore == Blocks.DIAMOND_ORE) return Blocks.DEEPSLATE_DIAMOND_ORE;
        return Blocks.DEEPSLATE_EMERALD_ORE;
    }

    private static long hash(int x, int y, int z) {
        long h = SEED ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779F9L);
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return h & Long.MAX_VALUE;
    }
}
