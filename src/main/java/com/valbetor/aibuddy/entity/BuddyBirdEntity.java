/*
 * A companion mob that flies, follows its owner and can be ridden. When no owner rides it, goals
 * handle following and guiding, and each server tick runs chirping, catch-up teleporting, stuck
 * recovery, animation triggers, an owner-death watch and a registry sync. When the owner rides,
 * travel reads the rider's last client input through getRiddenInput and hands it to travelMounted,
 * which switches between ground taxiing and free flight. tickRidden steers the body by adding
 * steeringOffsetDeg to the rider's yaw. The flight flags are cleared whenever nobody rides it, and
 * identity and memory are saved and restored as one JSON string.
 */
package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.memory.BuddyMemoryData;
import com.valbetor.aibuddy.memory.NamedLocation;
import com.valbetor.aibuddy.ui.BuddyMenu;
import com.valbetor.aibuddy.util.ResourceLocator;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Buddy in flying bird form. Extends PathfinderMob so it can reuse the goal
 * architecture; uses a flying move control and flying navigation, and has no
 * gravity while airborne and unridden.
 *
 * Capabilities:
 *   - follow / guide / stay / guard
 *   - mountable fly mode: the owner can ride, W accelerates, S brakes, A/D steer,
 *     Space climbs, and looking up or down while thrusting climbs or dives.
 */
public class BuddyBirdEntity extends PathfinderMob implements BuddyCompanion, PlayerRideableJumping {

    /**
     * The mode is stored as its enum ordinal in synched entity data, so client and server agree on
     * it. getMode maps the ordinal back through fromOrdinalSafe.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE = SynchedEntityData.defineId(BuddyBirdEntity.class, EntityDataSerializers.INT);

    /**
     * Replaced as a whole by setIdentity and readAdditionalSaveData. Both fall back to an empty
     * instance, so this field is never left null.
     */
    private BuddyMemoryData memory = BuddyMemoryData.empty();
    /**
     * Shared snapshot object: getIdentity refreshes its mode, memory, form and name before handing
     * it out, and ownerLivingEntity reads its ownerUUID.
     */
    private BuddyIdentity identity = new BuddyIdentity();
    /**
     * applyConfig never lets this drop below 5.0.
     */
    private double followDistance = 5.0;
    /**
     * Compared squared in maybeTeleportToOwner, so 28 means a squared distance above 784 triggers
     * a teleport.
     */
    private double teleportCatchupDistance = 28.0;
    private boolean soundsEnabled = true;
    private boolean particlesEnabled = true;

    /**
     * Null means no active guide. Only requestGuide sets it and stopGuide clears it, and it is not
     * written to save data.
     */
    private BlockPos guideTarget;
    private String guideTargetDimensionKey;

    /**
     * Passed to CompanionFollowSupport.update on every server tick and marked by requestCome.
     */
    private final CompanionFollowSupport.State followState = new CompanionFollowSupport.State();
    /**
     * Counts down once per tick in updateStuckDetection and is reset to 200 after a warning, so
     * the no-room message is sent at most once every 200 ticks.
     */
    private int noRoomWarningCooldown;

    // ── Flight-mounted state ────────────────────────────────────────────────
    /** True while the mounted bird is in flight rather than taxiing on the ground. */
    private boolean flyingMounted;
    /**
     * Set by the jump callbacks, but getRiddenInput overwrites it from the server-side input on
     * every mounted travel call. tick clears it when nobody is riding.
     */
    private boolean spacePressed;
    /**
     * Accumulated A/D steering in degrees, added to the rider's yaw in tickRidden. It is reset to
     * 0 when the bird is dismounted, so the next ride starts aligned with the rider's view.
     */
    private float steeringOffsetDeg;

    // ── Flyer (non-mounted) animation states ────────────────────────────────
    public final AnimationState hurtAnimationState = new AnimationState();
    /**
     * Started by travelMounted when a landing is detected, and by maybeAnimateGroundTransition
     * when the bird touches down.
     */
    public final AnimationState landAnimationState    = new AnimationState();
    /**
     * Started on the mounted takeoff kick, by requestTakeOff, and when the bird leaves the ground
     * moving upward.
     */
    public final AnimationState takeoffAnimationState = new AnimationState();
    /**
     * Starts true, so a bird already rising in the air on its first tick plays the takeoff
     * animation.
     */
    private boolean wasOnGroundLastTick = true;
    /**
     * Negative sentinel: on the first check maybeAnimateHurt only records the health and does not
     * play the hurt animation.
     */
    private float lastCheckedHealth = -1.0f;
    /** Idle chirp timer — counts down each tick; at 0 the bird may chirp at its owner. */
    private int idleChirpCooldown = 500;

    // Tuning constants
    private static final double FLIGHT_MAX_SPEED   = 0.85;
    /**
     * Horizontal thrust added per tick while W is held. From rest, one tick gives 0.06, and after
     * drag 0.06 × 0.93 = 0.0558.
     */
    private static final double FLIGHT_ACCEL       = 0.06;
    /**
     * Weaker than the thrust, so S slows the bird gradually and can push it backward only slowly.
     */
    private static final double FLIGHT_BRAKE_ACCEL = 0.03;
    /**
     * Multiplies horizontal speed every flight tick, whether or not a key is held, so the bird
     * coasts down to a stop.
     */
    private static final double FLIGHT_DRAG        = 0.93;
    /**
     * Vertical speed that travelMounted eases toward while Space is held.
     */
    private static final double FLIGHT_CLIMB       = 0.32;

    /**
     * Written directly as the vertical speed when a mounted takeoff begins.
     */
    private static final double TAKEOFF_LIFT       = 0.45;

    public BuddyBirdEntity(EntityType<? extends BuddyBirdEntity> type, Level level) {
        super(type, level);
        // Flying move control lets navigation steer the bird in three dimensions instead of
        // walking it.
        this.moveControl = new FlyingMoveControl(this, 10, true);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Pairs with the flying move control, so paths may leave the ground.
        return new FlyingPathNavigation(this, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // FLYING_SPEED is the attribute flying movement reads. MOVEMENT_SPEED is what
        // getRiddenSpeed reports.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    public void applyConfig(BuddyConfig config) {
        // Example: a configured follow distance of 3 becomes 5. The teleport distance is taken as
        // given, with no floor.
        this.followDistance = Math.max(config.followDistance, 5.0);
        this.teleportCatchupDistance = config.teleportCatchupDistance;
        this.soundsEnabled = config.soundsEnabled;
        this.particlesEnabled = config.particlesEnabled;
    }

    @Override public CompanionForm getForm() { return CompanionForm.BIRD; }
    @Override public Mob asEntity() { return this; }

    @Override
    public BuddyIdentity getIdentity() {
        identity.mode = getMode();
        identity.memory = memory;
        identity.currentForm = CompanionForm.BIRD;
        // A missing custom name leaves the previously stored name in place.
        if (this.getCustomName() != null) identity.name = getCustomName().getString();
        return identity;
    }

    @Override
    public void setIdentity(BuddyIdentity newIdentity) {
        this.identity = newIdentity;
        this.memory = newIdentity.memory != null ? newIdentity.memory : BuddyMemoryData.empty();
        // GUIDE is restored as FOLLOW because the guide target lives only in fields that
        // requestGuide sets. A restored GUIDE mode would have no target to lead to.
        setMode(newIdentity.mode == BuddyMode.GUIDE ? BuddyMode.FOLLOW : newIdentity.mode);
        // A null name keeps the bird's current custom name.
        if (newIdentity.name != null) {
            setCustomName(Component.literal(newIdentity.name));
            setCustomNameVisible(true);
        }
    }

    // ── Goals ────────────────────────────────────────────────────────────────
    @Override
    protected void registerGoals() {
        // Guide and follow goals stand down while the bird is ridden.
        this.goalSelector.addGoal(2, new BuddyBirdGuideGoal(this));
        // Both movement goals claim MOVE and LOOK, so the guide goal at priority 2 takes
        // precedence over following at 3. Guide only runs in GUIDE mode and follow refuses GUIDE,
        // so they never compete.
        this.goalSelector.addGoal(3, new BuddyBirdFollowGoal(this));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every new bird starts in FOLLOW mode.
        builder.define(DATA_MODE, BuddyMode.FOLLOW.ordinal());
    }

    @Override public BuddyMode getMode() { return BuddyMode.fromOrdinalSafe(this.entityData.get(DATA_MODE)); }
    @Override public void setMode(BuddyMode mode) { this.entityData.set(DATA_MODE, mode.ordinal()); }

    /**
     * Package-private so the nested follow goal can read the radius.
     */
    double getFollowDistanceSetting() { return followDistance; }

    @Override public BuddyMemoryData getMemory() { return memory; }

    // ── Commands ─────────────────────────────────────────────────────────────
    @Override
    public void requestStay(boolean stay) {
        setMode(stay ? BuddyMode.STAY : BuddyMode.FOLLOW);
        // Stopping navigation halts any path already in progress, so the bird stays where it is
        // now.
        if (stay) getNavigation().stop();
    }

    @Override
    public void requestCome() {
        // Clearing the guide first means a COME command always overrides an active guide. The 1.3
        // speed gives an immediate path toward the owner before the follow goal takes over.
        stopGuide();
        setMode(BuddyMode.FOLLOW);
        LivingEntity owner = ownerLivingEntity();
        if (owner != null) getNavigation().moveTo(owner, 1.3);
        CompanionFollowSupport.markComeRequested(followState);
    }

    @Override
    public void requestGuard(boolean guard) {
        setMode(guard ? BuddyMode.GUARD : BuddyMode.FOLLOW);
    }

    @Override
    public boolean requestGuide(String targetDimensionKey, BlockPos target) {
        // Targets in another dimension are refused, and the method returns false without touching
        // the mode or the target.
        String hereKey = BuddyDogEntity.dimensionKeyOf(level());
        if (!hereKey.equals(targetDimensionKey)) return false;
        guideTargetDimensionKey = targetDimensionKey;
        guideTarget = target;
        setMode(BuddyMode.GUIDE);
        return true;
    }

    @Override
    public void stopGuide() {
        guideTarget = null;
        guideTargetDimensionKey = null;
        // Only GUIDE is downgraded, so calling this while in STAY or GUARD leaves that mode
        // intact.
        if (getMode() == BuddyMode.GUIDE) setMode(BuddyMode.FOLLOW);
    }

    @Override public BlockPos getGuideTarget() { return guideTarget; }

    @Override
    public void lookAtEntityNow(LivingEntity target) {
        if (target != null) getLookControl().setLookAt(target);
    }

    @Override
    public void wagTail() {
        // The bird's response to a tail wag is a parrot wing sound, and it stays silent when
        // sounds are disabled.
        if (soundsEnabled) playSound(SoundEvents.PARROT_FLY, 0.6f, 1.3f);
    }

    @Override
    public void playSummonSound() {
        if (soundsEnabled) playSound(SoundEvents.ITEM_PICKUP, 0.6f, 1.1f);
    }

    @Override
    public void spawnHeartParticles() {
        // Particles are sent only from the server level, which broadcasts them to nearby clients.
        // On the client this returns without doing anything.
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 1.2, getZ(), 3, 0.3, 0.3, 0.3, 0.1);
    }

    @Override
    public void spawnSuccessParticles() {
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.0, getZ(), 2, 0.2, 0.2, 0.2, 0.05);
    }

    @Override
    public void showBuildMarkers(List<BlockPos> corners, int durationTicks) {
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) return;
        // For each corner, three particles are stacked in a column from dy 0 to 2 at the block's
        // center.
        for (BlockPos c : corners) {
            for (int dy = 0; dy <= 2; dy++) {
                sl.sendParticles(ParticleTypes.END_ROD, c.getX() + 0.5, c.getY() + dy + 0.2, c.getZ() + 0.5, 1, 0.05, 0.05, 0.05, 0.01);
            }
        }
    }

    /**
     * Returns null when no owner UUID is set, when running on the client, when the owner is
     * offline, or when the owner is in another level. A result that is not null is the owner
     * player, who may be dead.
     */
    private LivingEntity ownerLivingEntity() {
        UUID owner = identity.ownerUUID;
        if (owner == null || !(level() instanceof ServerLevel sl)) return null;
        ServerPlayer p = sl.getServer().getPlayerList().getPlayer(owner);
        return p != null && p.level() == level() ? p : null;
    }

    // ── Safe-position helpers ────────────────────────────────────────────────
    private boolean isSafeGround(BlockPos pos) {
        Level lvl = level();
        if (!lvl.isInWorldBounds(pos) || pos.getY() < lvl.getMinY() + 2) return false;
        BlockState below = lvl.getBlockState(pos.below());
        BlockState below2 = lvl.getBlockState(pos.below(2));
        BlockState at = lvl.getBlockState(pos);
        if (below.isAir() && below2.isAir()) return false;
        if (below.is(Blocks.LAVA) || below.is(Blocks.WATER) || below.is(Blocks.FIRE)) return false;
        if (at.is(Blocks.LAVA) || at.is(Blocks.WATER) || at.is(Blocks.FIRE)) return false;
        return at.isAir();
    }

    @Override
    public BlockPos findSafePosition(BlockPos origin, int radius) {
        // Checks square rings of growing size. Every ring r scans the full square from -r to r, so
        // inner positions are checked again, and within a ring dx, then dz, then dy from -2 to 2
        // go in ascending order. The first match wins, so the result is not always the closest
        // point. With radius 4, the worst case checks (1+9+25+49+81) × 5 = 825 positions before
        // returning null.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos c = origin.offset(dx, dy, dz);
                        if (isSafeGround(c)) return c;
                    }
                }
            }
        }
        return null;
    }

    // ── Interaction ──────────────────────────────────────────────────────────
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Players who do not own the bird get the default mob interaction.
        if (!isOwnedByPlayer(player)) return super.mobInteract(player, hand);

        // Menu and mounting happen only on the server. SUCCESS is returned on both sides so the
        // client also treats the click as handled.
        if (!level().isClientSide()) {
            if (player.isShiftKeyDown()) {
                // Sneak plus right-click opens the buddy menu instead of mounting.
                if (player instanceof ServerPlayer sp) BuddyMenu.send(sp, this);
            } else {
                // Plain right-click: mount.
                if (!isVehicle()) player.startRiding(this);
            }
        }
        return InteractionResult.SUCCESS;
    }

    // ── Flight control ───────────────────────────────────────────────────────

    /** Rider is the primary passenger if it exists (owner only). */
    public LivingEntity getControllingPassenger() {
        // Only the owner counts as the controller. A non-owner passenger makes this return null,
        // so travel takes the unridden branch even though isVehicle stays true.
        Entity first = getFirstPassenger();
        if (isVehicle() && first instanceof Player p && isOwnedByPlayer(p)) return p;
        return null;
    }

    public boolean isClientAuthoritative() { return false; }

    /** Jumping is possible whenever ridden — Space drives climbing, even midair. */
    @Override public boolean canJump() { return isVehicle(); }

    /**
     * These jump callbacks only raise or clear the Space flag. The climb itself comes from
     * travelMounted.
     */
    @Override public void onPlayerJump(int jumpPower)  { this.spacePressed = true; }
    @Override public void handleStartJump(int jumpPower) { this.spacePressed = true; }
    @Override public void handleStopJump()              { this.spacePressed = false; }
    /**
     * Zero cooldown, so Space can be pressed again at any time.
     */
    @Override public int  getJumpCooldown()            { return 0; }
    /**
     * Space is not charged like a horse jump, so there is no pending jump scale.
     */
    public float getPlayerJumpPendingScale(int jumpPower) { return 0.0f; }

    @Override
    public Vec3 getRiddenInput(Player rider, Vec3 travelVector) {
        // Input is read only from a ServerPlayer. Anywhere else every key stays false, producing a
        // zero vector and clearing spacePressed.
        boolean w = false, s = false, a = false, d = false, space = false;
        if (rider instanceof ServerPlayer sp) {
            Input in = sp.getLastClientInput();
            w = in.forward(); s = in.backward(); a = in.left(); d = in.right(); space = in.jump();
        }
        // W beats S when both are held. S yields -0.5, and later code only compares this value
        // against ±0.01, so the magnitude of braking comes from FLIGHT_BRAKE_ACCEL or
        // GROUND_TAXI_BRAKE.
        double forward = w ? 1.0 : s ? -0.5 : 0.0;
        // D beats A. Positive strafe turns the offset positive in tickRidden.
        double strafe  = d ? 1.0 : a ? -1.0 : 0.0;
        this.spacePressed = space;
        // Laid out as (strafe, unused vertical, forward), which travelMounted reads through z and
        // tickRidden through x.
        return new Vec3(strafe, 0, forward);
    }

    @Override
    public void tickRidden(Player rider, Vec3 travelVector) {
        double strafeInput = travelVector.x;
        // A 0.01 dead zone ignores near-zero strafe.
        if (Math.abs(strafeInput) > 0.01) {
            // Both rates are 3 degrees, so each tick of held A or D turns the bird 3 degrees.
            // Holding D for 30 ticks turns it 90 degrees relative to where the rider is looking.
            double turn = flyingMounted ? TAKEOFF_TURN_RATE_DEG : GROUND_TURN_RATE_DEG;
            steeringOffsetDeg += (float)(strafeInput * turn);
        }
        // The rider's mouse still aims the bird, and A/D add a lasting offset on top. wrapDegrees
        // keeps the result within -180 to 180. Example: a rider yaw of 170 with an offset of 20
        // gives 190, which becomes -170.
        this.setYRot(Mth.wrapDegrees(rider.getYRot() + steeringOffsetDeg));
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
        // The bird pitches only half as far as the rider looks, which keeps the body tilt mild.
        this.setXRot(rider.getXRot() * 0.5f);
    }

    @Override public float getRiddenSpeed(Player rider) { return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED); }

    /** Seat the owner on the saddle. */
    @Override
    public Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float partialTick) {
        double y = 1.4025625;
        double z = 0.0389375;
        // The seat offset is rotated by the negative body yaw in radians, so it turns with the
        // bird's facing.
        return new Vec3(0.0, y, z).yRot(-this.getYRot() * Mth.DEG_TO_RAD);
    }

    private static final double SADDLE_SEAT_MODEL_Y = 1.575;
    private static final double SADDLE_SEAT_MODEL_Z = 0.623;

    // ── travel() override ───────────────────────────────────────────────────
    private static final double GROUND_TAXI_SPEED = 0.20;
    private static final double GROUND_TAXI_BRAKE = 0.12;
    private static final double GROUND_CONSTANT = 24.016;

    // Pitch beyond this in either direction counts as looking up or down.
    private static final double LOOK_PITCH_THRESHOLD_RAD = 0.15; // ~8.6°

    // Ground detection / auto-landing
    private static final double GROUND_PROBE_DISTANCE = 0.25;

    // How fast A/D steering turns the bird's body, on the ground and in the air.
    private static final double GROUND_TURN_RATE_DEG = 3.0;
    private static final double TAKEOFF_TURN_RATE_DEG = 3.0;

    private static final boolean DIAG_LOGGING = false;
    private boolean diagOwnerGranted;
    private static final String DIAG_INPUT_SOURCE = "LAST_CLIENT_INPUT";
    private boolean diagForward;
    private boolean diagBackward;
    private boolean diagLeft;
    private boolean diagRight;
    private boolean diagJump;
    private double diagRiderYaw;
    private double diagRiderPitch;
    private Vec3 diagDesiredVelocity = Vec3.ZERO;
    private Vec3 diagPositionBefore = Vec3.ZERO;

    @Override
    public void travel(Vec3 travelVector) {
        // A ridden bird has gravity only while taxiing. In flight, vertical motion comes entirely
        // from the targetVy easing in travelMounted.
        LivingEntity driver = getControllingPassenger();
        if (driver instanceof Player player) {
            setNoGravity(flyingMounted);
            Vec3 input = getRiddenInput(player, travelVector);
            travelMounted(player, input);
        } else {
            // Unridden, gravity is off whenever the bird is airborne, so flying navigation can
            // hover. It is on while grounded, so the bird stays settled.
            setNoGravity(!onGround());
            super.travel(travelVector);
        }
    }

    /**
     * Bird-specific near-ground check: true when on the ground or when the
     * bounding box would collide after moving a quarter-block down.
     */
    private boolean isNearGround() {
        if (onGround()) return true;
        // Stretches the bounding box a quarter block downward. Any collision in that space means
        // ground is just below.
        AABB probe = getBoundingBox().expandTowards(0, -GROUND_PROBE_DISTANCE, 0);
        return !level().noCollision(this, probe);
    }

    /** Mounted flight: W accelerates, S brakes, Space climbs; steering happens in tickRidden. */
    private void travelMounted(Player player, Vec3 input) {
        double forward = input.z;
        // Pitch is taken from the rider's view, not the bird's halved pitch.
        double pitchRad = Math.toRadians(player.getXRot());
        // Positive pitch means the rider looks down.
        boolean lookingDown = pitchRad > LOOK_PITCH_THRESHOLD_RAD;
        boolean lookingUp = pitchRad < -LOOK_PITCH_THRESHOLD_RAD;

        // ── Takeoff phase ────────────────────────────────────────────────────
        if (!flyingMounted) {
            // Already clear of the ground: enter flying mode without a takeoff kick.
            if (!isNearGround()) {
                // Example: being mounted in mid-air, or rolling off a ledge while taxiing,
                // switches straight into flight with no lift kick.
                flyingMounted = true;
            }
            // ── Grounded mode ──────────────────────────────────────────────
            // Taxi forward or backward along the body's yaw until Space is pressed.
            else {
                // While Space is up, the horizontal velocity is set outright rather than
                // accumulated, and vertical speed is kept so gravity still acts. Example: at yaw
                // 90, fx = -1 and fz ≈ 0, so W moves the bird -0.20 X per tick and S moves it
                // +0.12 X.
                if (!spacePressed) {
                    double yawRad = Math.toRadians(getYRot());
                    double fx = -Math.sin(yawRad);
                    double fz = Math.cos(yawRad);
                    double fwdSpeed = forward > 0.01 ? GROUND_TAXI_SPEED
                            : forward < -0.01 ? -GROUND_TAXI_BRAKE
                                    : 0;
                    setDeltaMovement(fx * fwdSpeed, getDeltaMovement().y, fz * fwdSpeed);
                    move(MoverType.SELF, getDeltaMovement());
                    // Returning here skips all flight physics while taxiing.
                    return;
                }
                // No return follows, so the kick runs through thrust, drag and vertical easing in
                // this same tick.
                flyingMounted = true;
                // Takeoff kick: lift plus a small push along the body's facing.
                double yawRad = Math.toRadians(getYRot());
                double kickX = -Math.sin(yawRad) * 0.225;
                double kickZ = Math.cos(yawRad) * 0.225;
                Vec3 cur = getDeltaMovement();
                // Vertical speed is replaced, not added to. With Space still held, the easing
                // below turns 0.45 into 0.45 + (0.32 − 0.45) × 0.25 = 0.4175 within this tick.
                setDeltaMovement(cur.x + kickX, TAKEOFF_LIFT, cur.z + kickZ);
                takeoffAnimationState.start(this.tickCount);
            }
        }

        // ── Flight phase ──────────────────────────────────────────────────────
        // Direction vector along the bird's *body* yaw (not the rider's view).
        double yawRad = Math.toRadians(getYRot());
        // A unit vector along the body's facing. Yaw 0 gives (0, 1), which is +Z.
        double nx = -Math.sin(yawRad);
        double nz = Math.cos(yawRad);

        Vec3 velocity = getDeltaMovement();
        double vx = velocity.x;
        double vy = velocity.y;
        double vz = velocity.z;

        // W accelerates forward in the body's facing direction; S brakes.
        if (forward > 0.01) {
            vx += nx * FLIGHT_ACCEL;
            vz += nz * FLIGHT_ACCEL;
        } else if (forward < -0.01) {
            vx -= nx * FLIGHT_BRAKE_ACCEL;
            vz -= nz * FLIGHT_BRAKE_ACCEL;
        }

        // Clamp horizontal speed after applying thrust, then apply drag.
        double hSpeed = Math.sqrt(vx * vx + vz * vz);
        if (hSpeed > FLIGHT_MAX_SPEED) {
            double scale = FLIGHT_MAX_SPEED / hSpeed;
            vx *= scale;
            vz *= scale;
        }
        vx *= FLIGHT_DRAG;
        vz *= FLIGHT_DRAG;

        // Vertical target — FLIGHT_CLIMB with Space, FLIGHT_DIVE_TARGET when diving,
        // FLIGHT_LOOK_UP_CLIMB_TARGET when climbing by look, -FLIGHT_PASSIVE_SINK when idle.
        double targetVy;

        if (spacePressed) {
            // Space always climbs
            targetVy = FLIGHT_CLIMB;
        } else if (lookingDown && forward > 0.01) {
            // Looking noticeably down + thrusting forward → dive
            targetVy = FLIGHT_DIVE_TARGET;
        } else if (lookingUp && forward > 0.01) {
            // Looking noticeably up + thrusting → climb, with a slight horizontal slowdown.
            targetVy = FLIGHT_LOOK_UP_CLIMB_TARGET;
            // Climbing by look costs 3% of horizontal speed per tick, on top of the drag.
            vx *= 0.97;
            vz *= 0.97;
        } else {
            // Idle — gentle passive drop
            targetVy = -FLIGHT_PASSIVE_SINK;
        }
        // Vertical speed moves 25% of the way to the target each tick. Holding Space from 0 gives
        // 0.08, then 0.14, then 0.185, approaching 0.32. When idle it drifts toward -0.03.
        vy += (targetVy - vy) * 0.25;

        setDeltaMovement(vx, vy, vz);

        move(MoverType.SELF, getDeltaMovement());
        // Resetting fall distance every mounted flight tick keeps a landing from counting as a
        // long fall.
        this.fallDistance = 0;

        // Landing detection — only checked while mounted.
        if (this.onGround() && this.getDeltaMovement().y <= 0.02) {
            flyingMounted = false;
            landAnimationState.start(this.tickCount);
        }
    }

    /**
     * Dive target while W is held and the rider looks below the pitch threshold. It matches the
     * climb speed in magnitude.
     */
    private static final double FLIGHT_DIVE_TARGET = -0.32;
    /**
     * Gentler than the Space climb.
     */
    private static final double FLIGHT_LOOK_UP_CLIMB_TARGET = 0.18;
    /**
     * Used negated as the idle vertical target, so an unpowered glide slowly loses height.
     */
    private static final double FLIGHT_PASSIVE_SINK = 0.03;

    /** Ask the bird to take flight. Returns true when a takeoff kick was applied. */
    public boolean requestTakeOff() {
        // Refused while ridden or already airborne. Setting vertical speed to 0.5 lifts the bird
        // off, and once it is off the ground, travel turns gravity off.
        if (isVehicle() || !onGround()) return false;
        setDeltaMovement(getDeltaMovement().x, 0.5, getDeltaMovement().z);
        takeoffAnimationState.start(this.tickCount);
        return true;
    }

    /** Ask the flying bird to seek a safe landing spot. */
    public boolean requestLand() {
        // The search looks only two blocks up or down at each horizontal offset, so a bird flying
        // more than two blocks above any safe ground gets false and does not move.
        if (isVehicle() || onGround()) return false;
        BlockPos target = findSafePosition(blockPosition(), 8);
        if (target == null) return false;
        getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.3);
        return true;
    }

    @Override
    public void tick() {
        // The vanilla tick, including movement, runs before the bookkeeping below, so the checks
        // see this tick's ground state and health.
        super.tick();
        if (!isVehicle()) {
            // Not ridden: clear mounted flight and steering state.
            flyingMounted = false;
            spacePressed = false;
            steeringOffsetDeg = 0;
        } else {
            // Any path still active while ridden is cancelled on every tick, so navigation never
            // fights the rider's input.
            if (!level().isClientSide() && getNavigation().isInProgress()) getNavigation().stop();
        }
        if (!level().isClientSide()) {
            updateIdleBirdLife();
            maybeTeleportToOwner();
            updateStuckDetection();
            maybeAnimateHurt();
            maybeAnimateGroundTransition();
            // The owner-death check runs every 20 ticks and the ownership sync every 100.
            if (this.tickCount % 20 == 0) watchForOwnerDeath();
            if (this.tickCount % 100 == 0) BuddyOwnershipRegistry.syncIfBonded(this);
        }
    }

    /**
     * Counts down one per tick. At zero, it retries after 100 ticks if the bird is ridden or not
     * in FOLLOW mode, and after 120 if the owner is absent or more than 18 blocks away (squared
     * 324). After a chirp the next one waits 700 to 1600 ticks, because nextInt(901) returns 0 to
     * 900.
     */
    private void updateIdleBirdLife() {
        if (idleChirpCooldown > 0) {
            idleChirpCooldown -= 1;
            return;
        }

        if (isVehicle() || getMode() != BuddyMode.FOLLOW) {
            idleChirpCooldown = 100;
            return;
        }

        LivingEntity owner = ownerLivingEntity();
        if (owner == null || owner.level() != level() || distanceToSqr(owner) > 18 * 18) {
            idleChirpCooldown = 120;
            return;
        }

        getLookControl().setLookAt(owner);
        if (soundsEnabled) {
            playSound(SoundEvents.PARROT_AMBIENT, 0.55f, 1.08f + random.nextFloat() * 0.18f);
        }
        idleChirpCooldown = 700 + random.nextInt(901);
    }

    private void maybeAnimateHurt() {
        float current = this.getHealth();
        // Only a drop in health since the last tick triggers the animation. Healing only updates
        // the stored value.
        if (lastCheckedHealth >= 0 && current < lastCheckedHealth) {
            hurtAnimationState.start(this.tickCount);
        }
        lastCheckedHealth = current;
    }

    private void maybeAnimateGroundTransition() {
        boolean onGroundNow = onGround();
        // Takeoff needs the bird to have just left the ground while moving upward, so walking off
        // a ledge and falling does not play it.
        if (!onGroundNow && wasOnGroundLastTick && getDeltaMovement().y > 0) {
            takeoffAnimationState.start(this.tickCount);
        }
        if (onGroundNow && !wasOnGroundLastTick) {
            landAnimationState.start(this.tickCount);
        }
        wasOnGroundLastTick = onGroundNow;
    }

    @Override
    public void die(DamageSource source) {
        // A death is recorded only on the server and only when an owner UUID is known.
        if (!level().isClientSide() && getOwnerUUID() != null) {
            BuddyRespawnManager.recordDeath(this, source);
        }
        super.die(source);
    }

    private void maybeTeleportToOwner() {
        // No teleport happens while the bird is ridden, when the owner is missing or in another
        // level, in GUIDE or STAY mode, or within range. Example: 30 blocks away with the default
        // 28 triggers a teleport to the owner's block if it is safe ground. Otherwise it searches
        // within radius 4, and it stays put if that fails.
        if (isVehicle()) return;
        LivingEntity owner = ownerLivingEntity();
        if (owner == null || owner.level() != level() || getMode() == BuddyMode.GUIDE || getMode() == BuddyMode.STAY) return;
        if (distanceToSqr(owner) <= teleportCatchupDistance * teleportCatchupDistance) return;

        BlockPos ownerPos = owner.blockPosition();
        BlockPos safe = isSafeGround(ownerPos) ? ownerPos : findSafePosition(ownerPos, 4);
        if (safe != null) {
            teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        }
    }

    private void updateStuckDetection() {
        if (isVehicle()) return;
        boolean shouldFollow = getMode() != BuddyMode.STAY && getMode() != BuddyMode.GUIDE;
        LivingEntity owner = ownerLivingEntity();
        boolean ownerSameLevel = owner != null && owner.level() == level();
        // When the owner is missing or in another level, null and false are passed, so following
        // is not requested.
        CompanionFollowSupport.Recovery recovery =
                CompanionFollowSupport.update(followState, this, ownerSameLevel ? owner : null, shouldFollow && ownerSameLevel);
        // Decremented before handling recovery, so the no-room warning cooldown keeps falling even
        // on ticks without a relocation.
        if (noRoomWarningCooldown > 0) noRoomWarningCooldown--;

        switch (recovery) {
            case RETRY_PATH -> {
                // Stopping first discards the stuck path before a fresh one is requested at normal
                // speed.
                getNavigation().stop();
                getNavigation().moveTo(owner, 1.0);
            }
            case RELOCATE -> attemptFormAwareRelocation(owner);
            default -> {}
        }
    }

    private void attemptFormAwareRelocation(LivingEntity owner) {
        if (owner == null) return;
        // The search is form-aware, so the spot is checked for a bird within 6 blocks of the
        // owner. The bird teleports to the block's center.
        BlockPos landingSpot = CompanionFollowSupport.findSafeRelocationNearOwner(level(), owner, CompanionForm.BIRD, 6);
        if (landingSpot != null) {
            teleportTo(landingSpot.getX() + 0.5, landingSpot.getY(), landingSpot.getZ() + 0.5);
            return;
        }
        // When no spot fits, only a ServerPlayer owner is told, and at most once per 200-tick
        // cooldown.
        if (noRoomWarningCooldown <= 0 && owner instanceof ServerPlayer sp) {
            noRoomWarningCooldown = 200;
            sp.sendSystemMessage(Component.literal("Buddy: There's not enough room for me to land near you - I need more space to fit!"));
        }
    }

    private void watchForOwnerDeath() {
        LivingEntity owner = ownerLivingEntity();
        // ownerLivingEntity can return a dead owner in the same level. The location is then
        // overwritten on every 20-tick check until the owner respawns.
        if (owner == null || owner.isAlive()) return;
        memory.lastDeathLocation = new NamedLocation(BuddyDogEntity.dimensionKeyOf(owner.level()), owner.getX(), owner.getY(), owner.getZ());
    }

    // ── NBT ──────────────────────────────────────────────────────────────────
    @Override
    protected void addAdditionalSaveData(ValueOutput valueOutput) {
        super.addAdditionalSaveData(valueOutput);
        // getIdentity is called rather than reading the field, so mode, memory and name are
        // refreshed before serializing.
        valueOutput.putString("BuddyIdentityJson", getIdentity().toJson());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput valueInput) {
        super.readAdditionalSaveData(valueInput);
        // A missing key passes null to fromJson, and the current identity's name is passed along
        // as well.
        identity = BuddyIdentity.fromJson(valueInput.getString("BuddyIdentityJson").orElse(null), null, identity.name);
        identity.currentForm = CompanionForm.BIRD;
        memory = identity.memory != null ? identity.memory : BuddyMemoryData.empty();
        // Like setIdentity, a saved GUIDE mode comes back as FOLLOW because the guide target is
        // not saved.
        setMode(identity.mode == BuddyMode.GUIDE ? BuddyMode.FOLLOW : identity.mode);
    }

    // ── AI goals ─────────────────────────────────────────────────────────────
    private static class BuddyBirdFollowGoal extends Goal {
        private final BuddyBirdEntity buddy;
        private int recalcCooldown;

        BuddyBirdFollowGoal(BuddyBirdEntity buddy) {
            this.buddy = buddy;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (buddy.isVehicle()) return false;
            if (buddy.getMode() == BuddyMode.STAY || buddy.getMode() == BuddyMode.GUIDE) return false;
            LivingEntity owner = buddy.ownerLivingEntity();
            if (owner == null || !owner.isAlive() || owner.level() != buddy.level()) return false;
            double radius = buddy.getMode() == BuddyMode.GUARD ? 10.0 : buddy.getFollowDistanceSetting();
            return buddy.distanceToSqr(owner) > radius * radius;
        }

        /**
         * Re-running canUse ends the goal as soon as the bird is back inside the radius, and stop
         * then cancels the path.
         */
        @Override public boolean canContinueToUse() { return canUse(); }

        @Override
        public void stop() { buddy.getNavigation().stop(); }

        @Override
        public void tick() {
            LivingEntity owner = buddy.ownerLivingEntity();
            if (owner == null) return;
            buddy.getLookControl().setLookAt(owner);
            if (--recalcCooldown <= 0) {
                recalcCooldown = 10;
                buddy.getNavigation().moveTo(owner, 1.2);
            }
        }
    }

    /**
     * Leads the bird to guideTarget, re-pathing every 10 ticks at speed 1.1. On arrival it
     * announces and calls stopGuide, which returns the mode to FOLLOW so canUse turns false.
     */
    private static class BuddyBirdGuideGoal extends Goal {
        private final BuddyBirdEntity buddy;
        private int recalcCooldown;

        BuddyBirdGuideGoal(BuddyBirdEntity buddy) {
            this.buddy = buddy;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return !buddy.isVehicle() && buddy.getMode() == BuddyMode.GUIDE && buddy.guideTarget != null;
        }

        @Override public boolean canContinueToUse() { return canUse(); }

        @Override
        public void stop() { buddy.getNavigation().stop(); }

        @Override
        public void tick() {
            BlockPos target = buddy.guideTarget;
            if (target == null) { buddy.stopGuide(); return; }
            // distSqr is measured between block positions. Example: 2 blocks off in X and 2 in Z
            // gives 8 and counts as arrived, while 3 off in X alone gives 9 and does not.
            if (buddy.blockPosition().distSqr(target) < 9) {
                ResourceLocator.announceArrivalIfResourceGuide(buddy, buddy.ownerLivingEntity(), target);
                buddy.stopGuide();
                return;
            }
            if (--recalcCooldown <= 0) {
                recalcCooldown = 10;
                // Aims at the center of the target block's top face at its Y.
                buddy.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.1);
            }
        }
    }
}
