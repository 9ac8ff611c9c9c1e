// Host stand-in for Minecraft's WaterAvoidingRandomStrollGoal: now and then the mob walks to a random dry spot
// within ten blocks.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private static final int INTERVAL = 120;
    private static final int RANGE = 10;
    private static final int MAX_CLIMB = 7;

    protected final PathfinderMob mob;
    protected final double speedModifier;
    private BlockPos wanted;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Any passenger stops strolling here, whereas Minecraft's goal checks only for a
        // controlling passenger.
        if (mob.isVehicle() || mob.getRandom().nextInt(INTERVAL) != 0) {
            return false;
        }
        wanted = findDrySpot();
        return wanted != null;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone() && !mob.isVehicle();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.getX() + 0.5, wanted.getY(), wanted.getZ() + 0.5, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    /** A random surface spot near the mob, not in or on water and not far above or below it. */
    private BlockPos findDrySpot() {
        Level level = mob.level();
        for (int attempt = 0; attempt < 10; attempt++) {
            int x = mob.blockPosition().getX() + mob.getRandom().nextInt(2 * RANGE + 1) - RANGE;
            int z = mob.blockPosition().getZ() + mob.getRandom().nextInt(2 * RANGE + 1) - RANGE;
            // Spots come from a heightmap column here, whereas Minecraft's goal searches with
            // LandRandomPos, reaching 15 blocks when the mob is in water.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos spot = new BlockPos(x, y, z);
            if (Math.abs(y - mob.getY()) <= MAX_CLIMB && !level.getBlockState(spot).is(Blocks.WATER)
                    && !level.getBlockState(spot.below()).is(Blocks.WATER)) {
                return spot;
            }
        }
        return null;
    }
}
