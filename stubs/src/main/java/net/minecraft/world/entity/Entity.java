// Host stand-in for Minecraft's Entity: position, motion, box, ids, rotation, name, riding, synched data and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int MAX_AIR = 300;

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private int remainingFireTicks;
    private int airSupply = MAX_AIR;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    public int tickCount;
    public double fallDistance;
    protected final Random random = new Random();
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    protected abstract void readAdditionalSaveData(ValueInput input);

    /** Called when a synched value changes. */
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    /**
     * The entity's level. The mod writes both {@code ServerLevel l = player.level()} and
     * {@code player.level() instanceof ServerLevel l}; on Java 17 only a return type inferred from
     * the use lets both compile (a server player's level is always a ServerLevel).
     */
    @SuppressWarnings("unchecked")
    public <L extends Level> L level() {
        return (L) level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Random getRandom() {
        return random;
    }

    /** One game tick; the level calls it. */
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        tickCount++;
        // Fire only counts down here, and lava is found only at the feet block; Minecraft's Entity
        // also deals burn and lava damage.
        if (isInLava()) {
            remainingFireTicks = Math.max(remainingFireTicks, 300);
        } else if (isInWater()) {
            remainingFireTicks = 0;
        } else if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        // Air changes for every entity here and has no floor; in Minecraft only living entities
        // track it, taking drowning damage and resetting to 0 at -20.
        if (isEyeInFluid(FluidTags.WATER)) {
            airSupply--;
        } else {
            airSupply = Math.min(MAX_AIR, airSupply + 4);
        }
    }

    // ---- Removal ----

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        remove();
    }

    protected void remove() {
        removed = true;
        ejectPassengers();
        stopRiding();
    }

    public boolean isAlive() {
        return !removed;
    }

    // ---- Position, box, motion ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        // Passengers stay where they are; Minecraft's teleportTo also moves them along.
        fallDistance = 0;
    }

    public EntityDimensions getDimensions() {
        return type.getDimensions();
    }

    public float getBbWidth() {
        return getDimensions().width();
    }

    public float getBbHeight() {
        return getDimensions().height();
    }

    public AABB getBoundingBox() {
        return getDimensions().makeBoundingBox(x, y, z);
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** How high a block this entity walks up without jumping. */
    public float maxUpStep() {
        // Every entity steps 0.6 here; in Minecraft a plain entity steps 0 and a living one reads
        // its step height attribute, 0.6 by default.
        return 0.6F;
    }

    /**
     * Moves by the given amount, stopped by solid blocks axis by axis (y, then x, then z), stepping up
     * low ledges while on the ground. Sets onGround and zeroes the motion on blocked axes.
     */
    public void move(MoverType moverType, Vec3 movement) {
        // moverType is ignored here; Minecraft uses it, for one, to limit piston pushes.
        AABB box = getBoundingBox();
        double dy = collide(box, 1, movement.y);
        box = offset(box, 0, dy, 0);
        // X always goes before Z here; Minecraft moves first along the horizontal axis with the
        // larger movement.
        double dx = collide(box, 0, movement.x);
        box = offset(box, dx, 0, 0);
        double dz = collide(box, 2, movement.z);
        boolean landed = movement.y < 0 && dy > movement.y;
        if ((dx != movement.x || dz != movement.z) && (onGround || landed) && maxUpStep() > 0) {
            AABB raised = getBoundingBox();
            double up = collide(raised, 1, maxUpStep());
            raised = offset(raised, 0, up, 0);
            double sx = collide(raised, 0, movement.x);
            raised = offset(raised, sx, 0, 0);
            double sz = collide(raised, 2, movement.z);
            raised = offset(raised, 0, 0, sz);
            double down = collide(raised, 1, -up);
            if (sx * sx + sz * sz > dx * dx + dz * dz) {
                dx = sx;
                dz = sz;
                dy = up + down;
                landed = true;
            }
        }
        setPos(x + dx, y + dy, z + dz);
        onGround = landed;
        Vec3 motion = deltaMovement;
        deltaMovement = new Vec3(dx != movement.x ? 0 : motion.x, dy != movement.y ? 0 : motion.y,
                dz != movement.z ? 0 : motion.z);
        if (onGround) {
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    /** How far the box can go along the axis (0 x, 1 y, 2 z), in steps of at most half a block. */
    private double collide(AABB box, int axis, double distance) {
        if (distance == 0 || level == null) {
            return distance;
        }
        double sign = Math.signum(distance);
        double done = 0;
        while (Math.abs(done) < Math.abs(distance)) {
            double next = sign * Math.min(Math.abs(distance), Math.abs(done) + 0.5);
            if (level.noCollision(offsetAxis(box, axis, next))) {
                done = next;
                continue;
            }
            double free = done;
            double blocked = next;
            // Twelve halvings of a gap of at most 0.5 leave the box up to about 0.00012 blocks
            // short of the surface; Minecraft computes the exact distance to the block shapes.
            for (int i = 0; i < 12; i++) {
                double mid = (free + blocked) / 2;
                if (level.noCollision(offsetAxis(box, axis, mid))) {
                    free = mid;
                } else {
                    blocked = mid;
                }
            }
            return free;
        }
        return done;
    }

    private static AABB offsetAxis(AABB box, int axis, double d) {
        return offset(box, axis == 0 ? d : 0, axis == 1 ? d : 0, axis == 2 ? d : 0);
    }

    private static AABB offset(AABB box, double dx, double dy, double dz) {
        return new AABB(box.minX + dx, box.minY + dy, box.minZ + dz, box.maxX + dx, box.maxY + dy, box.maxZ + dz);
    }

    // ---- Rotation and looking ----

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    /** The yaw the entity looks along; the body's yaw unless the head turns on its own. */
    public float getViewYRot() {
        return yRot;
    }

    /** The unit vector the entity looks along: yaw 0 faces +Z, positive pitch looks down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-getViewYRot());
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** The look vector; rotations are not interpolated here, so the partial tick does not matter. */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    // ---- Distances ----

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- Names ----

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        // Plain name here; Minecraft's display name also adds team formatting and a hover showing
        // the entity.
        return getName();
    }

    // ---- Surroundings ----

    public boolean isInWater() {
        // Only a water block at the feet counts; Minecraft tests the whole box against any water
        // fluid, waterlogged blocks included.
        return level != null && level.getBlockState(blockPosition()).is(Blocks.WATER);
    }

    public boolean isInLava() {
        return level != null && level.getBlockState(blockPosition()).is(Blocks.LAVA);
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level != null && level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(fluid);
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // No silent flag exists here; Minecraft's Entity plays nothing for a silent entity.
        if (level != null) {
            level.playSound(this, x, y, z, sound, volume, pitch);
        }
    }

    // ---- Damage and interaction ----

    /** Plain entities take no damage; living ones and items override this. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** A player's right-click on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- Riding ----

    public boolean startRiding(Entity newVehicle) {
        // Only riding cycles are refused; Minecraft also refuses the current vehicle and checks
        // canRide and canAddPassenger.
        if (newVehicle == this || newVehicle.isPassengerOf(this)) {
            return false;
        }
        stopRiding();
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        newVehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
            setPos(old.x, old.y, old.z);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.stopRiding();
        }
    }

    private boolean isPassengerOf(Entity other) {
        for (Entity v = vehicle; v != null; v = v.vehicle) {
            if (v == other) {
                return true;
            }
        }
        return false;
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /** The passenger that steers this entity, or null. */
    public LivingEntity getControllingPassenger() {
        return null;
    }

    /** Where a passenger sits, relative to this entity's position. */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    protected void positionRider(Entity passenger) {
        Vec3 seat = getPassengerAttachmentPoint(passenger, getDimensions(), 1.0F);
        passenger.setPos(x + seat.x, y + seat.y, z + seat.z);
        passenger.fallDistance = 0;
    }

    protected void positionPassengers() {
        for (Entity passenger : passengers) {
            positionRider(passenger);
        }
    }

    // ---- Saving ----

    /** Writes position, motion, rotation, uuid, name and state, then the subclass's data. */
    public void saveWithoutId(ValueOutput out) {
        // Keys and formats differ from Minecraft's entity data, which uses Pos, Motion and
        // Rotation lists and stores the UUID as four ints.
        out.putDouble("X", x);
        out.putDouble("Y", y);
        out.putDouble("Z", z);
        out.putDouble("MotionX", deltaMovement.x);
        out.putDouble("MotionY", deltaMovement.y);
        out.putDouble("MotionZ", deltaMovement.z);
        out.putFloat("Yaw", yRot);
        out.putFloat("Pitch", xRot);
        out.putString("UUID", uuid.toString());
        out.putBoolean("OnGround", onGround);
        out.putBoolean("NoGravity", noGravity);
        out.putInt("Fire", remainingFireTicks);
        out.putInt("Air", airSupply);
        if (customName != null) {
            // Only the plain text is kept, so a styled name comes back unstyled; Minecraft saves
            // the whole component.
            out.putString("CustomName", customName.getString());
        }
        out.putBoolean("CustomNameVisible", customNameVisible);
        addAdditionalSaveData(out);
    }

    /** Reads what saveWithoutId wrote. */
    public void load(ValueInput in) {
        setPos(in.getDoubleOr("X", 0), in.getDoubleOr("Y", 0), in.getDoubleOr("Z", 0));
        deltaMovement = new Vec3(in.getDoubleOr("MotionX", 0), in.getDoubleOr("MotionY", 0), in.getDoubleOr("MotionZ", 0));
        yRot = in.getFloatOr("Yaw", 0);
        xRot = in.getFloatOr("Pitch", 0);
        in.getString("UUID").map(UUID::fromString).ifPresent(this::setUUID);
        onGround = in.getBooleanOr("OnGround", false);
        noGravity = in.getBooleanOr("NoGravity", false);
        remainingFireTicks = in.getIntOr("Fire", 0);
        airSupply = in.getIntOr("Air", MAX_AIR);
        customName = in.getString("CustomName").map(name -> (Component) Component.literal(name)).orElse(null);
        customNameVisible = in.getBooleanOr("CustomNameVisible", false);
        readAdditionalSaveData(in);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " #" + id + " at "
                + String.format("%.1f, %.1f, %.1f", x, y, z) + "]";
    }
}
