// Host stand-in for Minecraft's Level: a flat world (bedrock, stone with ores, dirt, grass with sand and gravel, air) from a fixed seed, with entities, clock and weather.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    public static final int SURFACE_Y = 64;
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final long SEED = 20241217L;
    private static final Block[] ORES = {
            Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.GOLD_ORE,
            Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DIAMOND_ORE, Blocks.EMERALD_ORE};
    private static final Block[] NETHER_ORES = {Blocks.NETHER_GOLD_ORE, Blocks.NETHER_QUARTZ_ORE, Blocks.ANCIENT_DEBRIS};
    private static final FluidState WATER = new FluidState(FluidTags.WATER);
    private static final int EFFECTS_KEPT = 50;
    protected static final AABB EVERYWHERE = new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7);

    private final ResourceKey<Level> dimension;
    private final Holder<Biome> biome;
    private final Random random = new Random(SEED);
    private final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private int highestChangedY = MIN_Y;
    private final List<Entity> entities = new ArrayList<>();
    private final Deque<String> recentEffects = new ArrayDeque<>();
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    protected Level() {
        this(OVERWORLD);
    }

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        this.biome = Biome.named(dimension == NETHER ? "nether_wastes" : dimension == END ? "the_end" : "plains");
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return false;
    }

    /** The server running this level; null for a level outside a server. */
    public MinecraftServer getServer() {
        return null;
    }

    public Random getRandom() {
        return random;
    }

    /**
     * Every position gets the same biome here, chosen by dimension alone; in Minecraft the biome
     * varies across the world.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    // Blocks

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

    /** The whole world is always loaded. */
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = changed.get(pos);
        return state != null ? state : generated(pos).defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        // Lava blocks give an empty fluid state here, unlike Minecraft, where they hold lava; only
        // water is reported.
        return getBlockState(pos).is(Blocks.WATER) ? WATER : FluidState.EMPTY;
    }

    public boolean setBlock(BlockPos pos, BlockState state) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        changed.put(pos, state);
        highestChangedY = Math.max(highestChangedY, pos.getY());
        BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
        if (blockEntity != null) {
            blockEntities.put(pos, blockEntity);
        } else {
            blockEntities.remove(pos);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        // Minecraft's version also notifies neighbouring blocks and clients of the change; here it
        // only stores the block, like setBlock.
        return setBlock(pos, state);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // The isMoving flag is ignored and the block always becomes air; Minecraft leaves the
        // block's fluid behind, so removing a waterlogged block there leaves water.
        return setBlock(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The blocks that differ from the generated world, for saving. */
    protected Map<BlockPos, BlockState> changedBlocks() {
        return changed;
    }

    /** Blocks only: entities never collide here. */
    public boolean noCollision(Entity entity, AABB box) {
        return noCollision(box);
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    // Each solid block counts as a whole cube here; Minecraft tests each state's
                    // own collision shape, so slabs, fences and similar shapes differ.
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().isSolid()
                            && box.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The y just above the column's highest solid or fluid block. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = Math.max(SURFACE_Y, highestChangedY); y >= MIN_Y; y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (state.getBlock().isSolid() || state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    /** Sky light only: 15 open to the sky by day, 4 at night, 0 under a roof. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        if (pos.getY() < getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ())) {
            return 0;
        }
        long time = getOverworldClockTime() % 24000L;
        // Minecraft dims sky light gradually through dusk and dawn and further in rain and
        // thunder; here it jumps between 15 and 4 and ignores the weather.
        return time >= 13000L && time < 23000L ? 4 : 15;
    }

    private Block generated(BlockPos pos) {
        int y = pos.getY();
        if (y > SURFACE_Y || y < MIN_Y) {
            return Blocks.AIR;
        }
        if (y == MIN_Y) {
            return Blocks.BEDROCK;
        }
        long h = hash(pos.getX(), y, pos.getZ());
        if (dimension == END) {
            return Blocks.END_STONE;
        }
        if (dimension == NETHER) {
            return h % 100 == 0 ? NETHER_ORES[(int) ((h / 100) % NETHER_ORES.length)] : Blocks.NETHERRACK;
        }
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

    // Time and weather

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Host use: sets the time of day. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Restores the clock from a save. */
    protected void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** The time of day of the overworld (here: this level's own). */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /** Host use: sets the weather; thunder comes with rain. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    // Entities

    /** Adds the entity to this level (taking it out of its old one); false if removed or its UUID is taken. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        for (Entity other : entities) {
            if (other != entity && other.getUUID().equals(entity.getUUID())) {
                return false;
            }
        }
        Level old = entity.level();
        if (old != null && old != this) {
            old.entities.remove(entity);
        }
        entity.setLevel(this);
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    /** Host use: takes the entity out of this level without removing it (a player leaving). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T t = type.cast(entity);
                if (filter.test(t)) {
                    found.add(t);
                }
            }
        }
        return found;
    }

    public List<? extends Player> players() {
        return getEntitiesOfClass(Player.class, EVERYWHERE);
    }

    /** One game tick: the clock moves on, every entity ticks, removed ones are dropped. */
    public void tick() {
        gameTime++;
        // Minecraft stops the day clock while the daylight-cycle game rule is off; here it always
        // advances.
        dayTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && entity.level() == this) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    // Effects: nothing is drawn or heard; the latest are kept for the host to show.

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, float volume, float pitch) {
        recordEffect(String.format("sound %s at %.1f %.1f %.1f", sound, x, y, z));
    }

    protected void recordEffect(String effect) {
        synchronized (recentEffects) {
            if (recentEffects.size() == EFFECTS_KEPT) {
                recentEffects.removeFirst();
            }
            recentEffects.addLast(effect);
        }
    }

    /** Host use: the latest sounds and particles, oldest first. */
    public List<String> recentEffects() {
        synchronized (recentEffects) {
            return List.copyOf(recentEffects);
        }
    }
}
