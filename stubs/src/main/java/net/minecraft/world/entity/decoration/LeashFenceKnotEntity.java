// Host stand-in for Minecraft's LeashFenceKnotEntity: the knot that ties a leash to a fence post; it goes when the fence does.
package net.minecraft.world.entity.decoration;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public class LeashFenceKnotEntity extends Entity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** The knot on the fence at pos, made and added to the level if there is none yet. */
    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        AABB around = new AABB(pos.getX() - 1.0, pos.getY() - 1.0, pos.getZ() - 1.0, pos.getX() + 2.0, pos.getY() + 2.0, pos.getZ() + 2.0);
        List<LeashFenceKnotEntity> knots = level.getEntitiesOfClass(LeashFenceKnotEntity.class, around,
                knot -> knot.getPos().equals(pos));
        if (!knots.isEmpty()) {
            return knots.get(0);
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(EntityType.LEASH_KNOT, level);
        knot.setPos(pos.getX() + 0.5, pos.getY() + 0.375, pos.getZ() + 0.5);
        level.addFreshEntity(knot);
        return knot;
    }

    /** The fence block the knot is tied to. */
    public BlockPos getPos() {
        return blockPosition();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && !level().getBlockState(getPos()).is(Blocks.OAK_FENCE)) {
            discard();
        }
    }

    /** A hit unties the knot. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        discard();
        return true;
    }

    /** A knot holds no synched values. */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** A knot is saved by its position alone. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }
}
