/*
 * A rideable companion horse that follows its owner, guides them to a block, warns of nearby
 * hostile mobs and of low owner health, and now and then socialises with other horses. Its mode is
 * kept in synched entity data. Two goals read that mode: a guide goal at priority 2 and a follow
 * goal at priority 3. On the server, each tick runs cooldowns, animation triggers, herd behaviour,
 * hazard escape, catch-up teleport and stuck recovery in a fixed order, plus checks on a slower
 * cadence. Identity and memory are saved as JSON. GUIDE mode is always restored as FOLLOW, because
 * the guide target is not stored in the identity.
 */
package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.memory.BuddyMemoryData;
import com.valbetor.aibuddy.memory.NamedLocation;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BuddyHorseEntity extends AbstractHorse implements BuddyCompanion {
    /**
     * Holds the BuddyMode ordinal in synched entity data, so the mode set on the server also
     * reaches the client; getMode converts it back.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE = SynchedEntityData.defineId(BuddyHorseEntity.class, EntityDataSerializers.INT);

    /**
     * Each animation state is started on the server with the current tickCount: hurt when health
     * drops, alert pulse when a danger warning fires, and land when the horse touches down after
     * being airborne.
     */
    public final AnimationState hurtAnimationState = new AnimationState();
    public final AnimationState alertPulseAnimationState = new AnimationState();
    public final AnimationState landAnimationState = new AnimationState();
    /**
     * Starts true so that a horse created while standing on the ground does not play the landing
     * animation on its first tick.
     */
    private boolean wasOnGroundLastTick = true;

    private BuddyMemoryData memory = BuddyMemoryData.empty();
    private BuddyIdentity identity = new BuddyIdentity();
    /**
     * These defaults hold only until applyConfig overwrites them.
     */
    private double followDistance = 5.0;
    private double teleportCatchupDistance = 28.0;
    private int scanRadius = 16;
    private boolean dangerWarningsEnabled = true;
    private int dangerWarningCooldownTicks = 200;
    private boolean soundsEnabled = true;
    private boolean particlesEnabled = true;
    /**
     * Target and dimension key are set together by requestGuide and cleared together by stopGuide;
     * a non-null target is what lets the guide goal run.
     */
    private BlockPos guideTarget;
    private String guideTargetDimensionKey;
    private final CompanionFollowSupport.State followState = new CompanionFollowSupport.State();
    /**
     * Tick countdowns: the no-room countdown runs down in updateStuckDetection, and the two
     * warning countdowns run down in tick.
     */
    private int noRoomWarningCooldown;
    private int dangerScanCooldown;
    private int dangerWarningCooldownLeft;
    private int lowHealthWarningCooldownLeft;
    /**
     * -1 marks "no reading yet", so the first health sample never looks like damage and never
     * triggers the hurt animation.
     */
    private float lastCheckedHealth = -1f;
    private AbstractHorse socialHorse;
    private int horseSocialTicksLeft;
    /**
     * Starts at 400, so the horse must pass 400 eligible ticks before its first herd visit; the
     * countdown only runs while the horse is unridden and not in STAY or GUIDE.
     */
    private int horseSocialCooldown = 400;

    public BuddyHorseEntity(EntityType<? extends BuddyHorseEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractHorse.createBaseHorseAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3375)
                .add(Attributes.JUMP_STRENGTH, 0.7)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /**
     * Copies the config values straight across; apart from the follow-distance floor, none of them
     * is range-checked here.
     */
    public void applyConfig(BuddyConfig config) {
        // The horse uses the configured follow distance, but never less than 5 blocks.
        this.followDistance = Math.max(config.followDistance, 5.0);
        this.teleportCatchupDistance = config.teleportCatchupDistance;
        this.scanRadius = config.scanRadius;
        this.dangerWarningsEnabled = config.dangerWarningsEnabled;
        this.dangerWarningCooldownTicks = config.dangerWarningCooldownTicks;
        this.soundsEnabled = config.soundsEnabled;
        this.particlesEnabled = config.particlesEnabled;

        // Max health is always reset to 40.
        if (this.getAttribute(Attributes.MAX_HEALTH) != null) {
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(net.minecraft.world.entity.Entity passenger, net.minecraft.world.entity.EntityDimensions dimensions, float partialTicks) {
        // Fixed seat height for the rider.
        return new Vec3(0.0, 1.625, 0.0);
    }

    @Override
    public boolean isSaddled() {
        return true;
    }

    @Override
    public CompanionForm getForm() {
        return CompanionForm.HORSE;
    }

    @Override
    public Mob asEntity() {
        return this;
    }

    @Override
    public BuddyIdentity getIdentity() {
        // Refreshes the stored identity object with the live mode, memory, form and name, then
        // returns that same instance rather than a copy; saving relies on this refresh.
        identity.mode = getMode();
        identity.memory = memory;
        identity.currentForm = CompanionForm.HORSE;
        // With no custom name, whatever name the identity already held is kept.
        if (getCustomName() != null) {
            identity.name = getCustomName().getString();
        }
        return identity;
    }

    @Override
    public void setIdentity(BuddyIdentity newIdentity) {
        this.identity = newIdentity;
        // A null memory is replaced with an empty one, so later writes such as the owner-death
        // record never need a null check.
        this.memory = newIdentity.memory != null ? newIdentity.memory : BuddyMemoryData.empty();
        // GUIDE is mapped to FOLLOW because no guide target comes with the identity; a GUIDE mode
        // with a null target would block both goals and leave the horse idle.
        setMode(newIdentity.mode == BuddyMode.GUIDE ? BuddyMode.FOLLOW : newIdentity.mode);
        // A null name leaves the current custom name in place.
        if (newIdentity.name != null) {
            setCustomName(Component.literal(newIdentity.name));
            setCustomNameVisible(true);
        }
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Lower numbers win in the goal selector, so guiding beats following; both goals claim
        // MOVE and LOOK, so only one of them runs at a time.
        this.goalSelector.addGoal(2, new BuddyHorseGuideGoal(this));
        this.goalSelector.addGoal(3, new BuddyHorseFollowGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // New horses start in FOLLOW mode.
        builder.define(DATA_MODE, BuddyMode.FOLLOW.ordinal());
    }

    @Override
    public BuddyMode getMode() {
        return BuddyMode.fromOrdinalSafe(entityData.get(DATA_MODE));
    }

    @Override
    public void setMode(BuddyMode mode) {
        entityData.set(DATA_MODE, mode.ordinal());
    }

    /**
     * Package-private so that the nested follow goal can read the configured leash length.
     */
    double getFollowDistanceSetting() {
        return followDistance;
    }

    @Override
    public BuddyMemoryData getMemory() {
        return memory;
    }

    @Override
    public void requestStay(boolean stay) {
        // Leaving STAY always returns to FOLLOW, even if the horse was in GUARD before.
        setMode(stay ? BuddyMode.STAY : BuddyMode.FOLLOW);
        if (stay) {
            // Stopping navigation ends any path in progress at once, instead of letting the horse
            // finish walking it.
            getNavigation().stop();
        }
    }

    @Override
    public void requestGuard(boolean guard) {
        // Clearing guard likewise falls back to FOLLOW, whatever the mode was before.
        setMode(guard ? BuddyMode.GUARD : BuddyMode.FOLLOW);
    }

    @Override
    public void requestCome() {
        // Guiding is cancelled first, so the guide goal cannot take the horse away from the owner
        // again.
        stopGuide();
        setMode(BuddyMode.FOLLOW);
        getNavigation().stop();
        LivingEntity owner = ownerLivingEntity();
        if (owner != null) {
            // Speed 1.3 is faster than the follow goal's 1.2, so a summoned horse closes the gap
            // quickly.
            getNavigation().moveTo(owner, 1.3);
        }
        // Records the come request in the shared follow state used by CompanionFollowSupport.
        CompanionFollowSupport.markComeRequested(followState);
    }

    @Override
    public boolean requestGuide(String targetDimensionKey, BlockPos target) {
        // Guiding works only within the horse's current dimension; on a mismatch it returns false
        // and leaves the mode and any earlier target unchanged.
        String hereKey = BuddyDogEntity.dimensionKeyOf(level());
        if (!hereKey.equals(targetDimensionKey)) {
            return false;
        }
        this.guideTargetDimensionKey = targetDimensionKey;
        this.guideTarget = target;
        setMode(BuddyMode.GUIDE);
        return true;
    }

    @Override
    public void stopGuide() {
        guideTarget = null;
        guideTargetDimensionKey = null;
        // Only GUIDE is demoted, so calling this while in STAY or GUARD clears the target but
        // keeps the mode.
        if (getMode() == BuddyMode.GUIDE) {
            setMode(BuddyMode.FOLLOW);
        }
    }

    @Override
    public BlockPos getGuideTarget() {
        return guideTarget;
    }

    @Override
    public void lookAtEntityNow(LivingEntity target) {
        if (target != null) {
            this.getLookControl().setLookAt(target);
        }
    }

    @Override
    public void wagTail() {
        // For the horse form, a "tail wag" is an ambient horse sound at a raised pitch.
        if (soundsEnabled) {
            playSound(SoundEvents.HORSE_AMBIENT, 0.6f, 1.2f);
        }
    }

    @Override
    public void playSummonSound() {
        if (soundsEnabled) {
            playSound(SoundEvents.ITEM_PICKUP, 0.6f, 1.1f);
        }
    }

    @Override
    public void spawnHeartParticles() {
        // Particles are sent only through a ServerLevel, which passes them on to clients; on the
        // client side, or with particles disabled, nothing happens.
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) {
            return;
        }
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 1.4, getZ(), 3, 0.4, 0.4, 0.4, 0.1);
    }

    @Override
    public void spawnSuccessParticles() {
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) {
            return;
        }
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.2, getZ(), 2, 0.2, 0.2, 0.2, 0.05);
    }

    @Override
    public void showBuildMarkers(List<BlockPos> corners, int durationTicks) {
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) {
            return;
        }
        // Each corner gets three END_ROD particles stacked 0 to 2 blocks up, centred on the
        // block's x and z.
        for (BlockPos corner : corners) {
            for (int dy = 0; dy <= 2; dy++) {
                sl.sendParticles(ParticleTypes.END_ROD, corner.getX() + 0.5, corner.getY() + dy + 0.2, corner.getZ() + 0.5,
                        1, 0.05, 0.05, 0.05, 0.01);
            }
        }
    }

    /**
     * Returns null when there is no owner reference; otherwise it returns the lookup of that
     * reference in this level, and every caller still null-checks the result.
     */
    private LivingEntity ownerLivingEntity() {
        var ref = getOwnerReference();
        if (ref == null) {
            return null;
        }
        return EntityReference.getLivingEntity(ref, level());
    }

    /**
     * Treats pos as the block the horse would stand in. It must be in world bounds and at least
     * two above the minimum Y, so both blocks below can be read.
     */
    private boolean isSafeGround(BlockPos pos) {
        Level level = level();
        if (!level.isInWorldBounds(pos) || pos.getY() < level.getMinY() + 2) {
            return false;
        }
        net.minecraft.world.level.block.state.BlockState below = level.getBlockState(pos.below());
        net.minecraft.world.level.block.state.BlockState twoBelow = level.getBlockState(pos.below(2));
        net.minecraft.world.level.block.state.BlockState at = level.getBlockState(pos);
        // Reject pit-like drops: if both the block below and two below are air, this is an open drop.
        if (below.isAir() && twoBelow.isAir()) {
            return false;
        }
        // Reject raw hazards directly under us.
        if (below.is(net.minecraft.world.level.block.Blocks.LAVA)
                || below.is(net.minecraft.world.level.block.Blocks.WATER)
                || below.is(net.minecraft.world.level.block.Blocks.FIRE)) {
            return false;
        }
        if (at.is(net.minecraft.world.level.block.Blocks.LAVA)
                || at.is(net.minecraft.world.level.block.Blocks.WATER)
                || at.is(net.minecraft.world.level.block.Blocks.FIRE)) {
            return false;
        }
        // Only air at the standing block counts as free. A single gap below is allowed: with air
        // below but solid two below, the spot can still pass.
        return at.isAir();
    }

    @Override
    public BlockPos findSafePosition(BlockPos origin, int radius) {
        // Each pass scans the whole square of side 2r+1, so small offsets are tried first; with
        // radius 6 the last pass covers 13 by 13 columns of 5 heights. Within a column dy runs
        // from -2 up, so lower spots win, and the first hit is returned.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos candidate = origin.offset(dx, dy, dz);
                        if (isSafeGround(candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Anyone may feed an injured horse; food is ignored at full health, and the interaction
        // then falls through to the owner and vanilla handling.
        if (isFood(stack) && getHealth() < getMaxHealth()) {
            if (!level().isClientSide()) {
                heal(4.0f);
                // Creative players keep their item; everyone else loses one food per heal of 4
                // health, which also adds 2 bond points.
                if (!player.isCreative()) {
                    stack.shrink(1);
                }
                spawnHeartParticles();
                identity.addBondPoints(2);
                if (soundsEnabled) {
                    playSound(SoundEvents.HORSE_AMBIENT, 0.6f, 1.1f);
                }
            }
            // SUCCESS is returned on both sides so the client shows the interaction; the healing
            // and effects happen only on the server.
            return InteractionResult.SUCCESS;
        }
        if (isOwnedByPlayer(player)) {
            if (!level().isClientSide()) {
                // Sneaking opens the buddy menu, while a plain click mounts, and only if nobody is
                // already riding.
                if (player.isShiftKeyDown()) {
                    if (player instanceof ServerPlayer sp) {
                        com.valbetor.aibuddy.ui.BuddyMenu.send(sp, this);
                    }
                } else if (!isVehicle()) {
                    player.startRiding(this);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Non-owners who are not feeding get the normal horse behaviour.
        return super.mobInteract(player, hand);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below runs only on the server, which owns the AI state.
        if (!level().isClientSide()) {
            if (dangerWarningCooldownLeft > 0) {
                dangerWarningCooldownLeft--;
            }
            if (lowHealthWarningCooldownLeft > 0) {
                lowHealthWarningCooldownLeft--;
            }
            maybeAnimateHurt();
            maybeAnimateLanding();
            updateHorseSocialLife();
            avoidHazards();
            maybeTeleportToOwner();
            updateStuckDetection();
            // Slower checks are staggered by tickCount: danger scan every 30 ticks, owner-death
            // check every 20, ownership sync every 100.
            if (tickCount % 30 == 0) {
                scanForDanger();
            }
            if (tickCount % 20 == 0) {
                watchForOwnerDeath();
            }
            if (tickCount % 100 == 0) {
                BuddyOwnershipRegistry.syncIfBonded(this);
            }
        }
    }

    @Override
    public void die(DamageSource damageSource) {
        // Only owned horses have their death recorded, and the record is made before the normal
        // death handling runs.
        if (!level().isClientSide() && getOwnerUUID() != null) {
            BuddyRespawnManager.recordDeath(this, damageSource);
        }
        super.die(damageSource);
    }

    private void maybeAnimateHurt() {
        float health = getHealth();
        // Damage is detected by comparing with the previous tick's health, so healing or unchanged
        // health never starts the animation.
        if (lastCheckedHealth >= 0f && health < lastCheckedHealth) {
            hurtAnimationState.start(tickCount);
        }
        lastCheckedHealth = health;
    }

    private void maybeAnimateLanding() {
        boolean onGroundNow = onGround();
        if (onGroundNow && !wasOnGroundLastTick) {
            landAnimationState.start(tickCount);
        }
        wasOnGroundLastTick = onGroundNow;
    }

    private void updateHorseSocialLife() {
        // Riding, STAY and GUIDE cancel any herd visit at once, without starting the long
        // cooldown.
        if (isVehicle() || getMode() == BuddyMode.STAY || getMode() == BuddyMode.GUIDE) {
            socialHorse = null;
            horseSocialTicksLeft = 0;
            return;
        }
        if (horseSocialCooldown > 0) {
            horseSocialCooldown--;
        }

        if (socialHorse != null) {
            // The ticks-left counter sits after two short-circuit checks, so it only drops while
            // the partner is alive and in the same level. When a visit ends, the cooldown is set
            // to a random 1800 to 3600 ticks.
            if (!socialHorse.isAlive() || socialHorse.level() != level() || --horseSocialTicksLeft <= 0) {
                socialHorse = null;
                horseSocialTicksLeft = 0;
                horseSocialCooldown = 1800 + random.nextInt(1801);
                return;
            }
            getLookControl().setLookAt(socialHorse);
            double distanceSq = distanceToSqr(socialHorse);
            // Distances are compared squared: the horse walks toward its partner until it is
            // within 3.2 blocks, then stops.
            if (distanceSq > 3.2 * 3.2) {
                getNavigation().moveTo(socialHorse, 0.9);
            } else {
                getNavigation().stop();
            }
            // Keyed off the remaining-tick counter, this neighs every 45 ticks; the partner
            // answers about half the time.
            if (horseSocialTicksLeft % 45 == 0) {
                playSound(SoundEvents.HORSE_AMBIENT, 0.75f, 0.9f + random.nextFloat() * 0.18f);
                if (random.nextBoolean()) {
                    socialHorse.playSound(SoundEvents.HORSE_AMBIENT, 0.55f, 0.95f + random.nextFloat() * 0.15f);
                }
            }
            if (horseSocialTicksLeft % 20 == 0) {
                // Every 20 ticks, up to two other unridden horses that are more than 3 blocks away
                // within the 8-block search box are pulled toward this horse at speed 0.7, leaving
                // the partner alone.
                List<AbstractHorse> herd = level().getEntitiesOfClass(AbstractHorse.class,
                        getBoundingBox().inflate(8.0), other -> other != this && other.isAlive() && !other.isVehicle());
                int moved = 0;
                for (AbstractHorse horse : herd) {
                    if (horse == socialHorse || distanceToSqr(horse) < 3.0 * 3.0) {
                        continue;
                    }
                    horse.getNavigation().moveTo(this, 0.7);
                    if (++moved >= 2) {
                        break;
                    }
                }
            }
            return;
        }

        // A new visit is only considered on ticks divisible by 40 once the cooldown is zero, and
        // only with the owner alive in range in the same level within 32 blocks.
        if (horseSocialCooldown > 0 || tickCount % 40 != 0) {
            return;
        }
        LivingEntity owner = ownerLivingEntity();
        if (owner == null || owner.level() != level() || distanceToSqr(owner) > 32.0 * 32.0) {
            return;
        }
        List<AbstractHorse> candidates = level().getEntitiesOfClass(AbstractHorse.class,
                getBoundingBox().inflate(10.0), other -> other != this && other.isAlive() && !other.isVehicle());
        // Even with horses nearby, a visit starts only about 35% of the time, since rolls above
        // 0.35 return.
        if (candidates.isEmpty() || random.nextDouble() > 0.35) {
            return;
        }
        // The search seeds with the first candidate, then keeps the one at the smallest squared
        // distance; ties keep the earlier one.
        AbstractHorse nearest = candidates.get(0);
        double best = distanceToSqr(nearest);
        for (AbstractHorse horse : candidates) {
            double distance = distanceToSqr(horse);
            if (distance < best) {
                best = distance;
                nearest = horse;
            }
        }
        socialHorse = nearest;
        // A visit lasts a random 140 to 240 ticks.
        horseSocialTicksLeft = 140 + random.nextInt(101);
        getNavigation().moveTo(nearest, 0.9);
        playSound(SoundEvents.HORSE_AMBIENT, 0.75f, 0.95f);
    }

    private void avoidHazards() {
        // Hazard escape is skipped while ridden.
        if (isVehicle()) {
            return;
        }
        LivingEntity owner = ownerLivingEntity();
        if (isInLava() || getRemainingFireTicks() > 0) {
            // When in lava or burning, the horse runs to an owner in the same level; otherwise it
            // heads to the first safe spot within 6 blocks, if one exists.
            if (owner != null && owner.level() == level()) {
                getNavigation().moveTo(owner, 1.3);
            } else {
                BlockPos safe = findSafePosition(blockPosition(), 6);
                if (safe != null) {
                    getNavigation().moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, 1.3);
                }
            }
            return;
        }
        // Escaping water only begins once the eye is under water and air has dropped below 60.
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER) && getAirSupply() < 60) {
            BlockPos safe = findSafePosition(blockPosition(), 6);
            if (safe != null) {
                getNavigation().moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, 1.3);
            }
        }
    }

    private void maybeTeleportToOwner() {
        if (isVehicle()) {
            return;
        }
        LivingEntity owner = ownerLivingEntity();
        if (owner == null || owner.level() != level() || getMode() == BuddyMode.GUIDE || getMode() == BuddyMode.STAY) {
            return;
        }
        // Compared squared: with the default 28 blocks, a distance over 784 squared blocks
        // triggers the catch-up.
        if (distanceToSqr(owner) > (teleportCatchupDistance * teleportCatchupDistance)) {
            attemptSafeCatchupTeleport(owner);
        }
    }

    private void attemptSafeCatchupTeleport(LivingEntity owner) {
        BlockPos ownerPos = owner.blockPosition();
        // The owner's own block is tried first, then a search within 4 blocks; if nothing is
        // found, no teleport happens.
        BlockPos safe = isSafeGround(ownerPos) ? ownerPos : findSafePosition(ownerPos, 4);
        if (safe != null) {
            teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        }
    }

    /**
     * Watches for stalls while following and recovers via {@link CompanionFollowSupport}:
     * first by retrying the path to the owner, then by relocating to a form-aware safe
     * spot near the owner. The owner gets a chat warning if there's no room nearby.
     */
    private void updateStuckDetection() {
        if (isVehicle()) {
            return;
        }
        // The owner is passed only when in the same level, so CompanionFollowSupport never
        // receives an owner from another dimension.
        boolean shouldBeMoving = getMode() != BuddyMode.STAY && getMode() != BuddyMode.GUIDE;
        LivingEntity owner = ownerLivingEntity();
        boolean sameLevel = owner != null && owner.level() == level();
        CompanionFollowSupport.Recovery recovery = CompanionFollowSupport.update(followState, this,
                sameLevel ? owner : null, shouldBeMoving && sameLevel);
        // This no-room countdown runs on every unridden tick, not only when a relocation is
        // attempted.
        if (noRoomWarningCooldown > 0) {
            noRoomWarningCooldown--;
        }
        switch (recovery) {
            case RETRY_PATH:
                getNavigation().stop();
                getNavigation().moveTo(owner, 1.0);
                break;
            case RELOCATE:
                attemptFormAwareRelocation(owner);
                break;
            default:
                break;
        }
    }

    private void attemptFormAwareRelocation(LivingEntity owner) {
        if (owner == null) {
            return;
        }
        // Searches up to 6 blocks around the owner for a spot suited to the horse form.
        BlockPos safe = CompanionFollowSupport.findSafeRelocationNearOwner(level(), owner, CompanionForm.HORSE, 6);
        if (safe != null) {
            teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
            return;
        }
        // The no-room message is throttled to once per 200 ticks, and the cooldown is set only
        // when a player owner actually receives it.
        if (noRoomWarningCooldown <= 0) {
            if (owner instanceof ServerPlayer sp) {
                noRoomWarningCooldown = 200;
                sp.sendSystemMessage(Component.literal(
                        "Buddy: There's not enough room for me down there - I need more space to fit!"));
            }
        }
    }

    private void scanForDanger() {
        if (!dangerWarningsEnabled || isVehicle()) {
            return;
        }
        LivingEntity owner = ownerLivingEntity();
        if (!(owner instanceof ServerPlayer sp)) {
            return;
        }
        AABB box = getBoundingBox().inflate(scanRadius);
        // The box is the horse's bounding box grown by scanRadius on every side, so the reach is
        // measured from the box edges and not from the centre.
        List<Monster> hostiles = level().getEntitiesOfClass(Monster.class, box, LivingEntity::isAlive);
        // Hostiles are collected on every scan, but a warning is only sent when the cooldown has
        // run out.
        if (!hostiles.isEmpty() && dangerWarningCooldownLeft <= 0) {
            Monster nearest = hostiles.get(0);
            double nearestDistSq = distanceToSqr(nearest);
            for (Monster m : hostiles) {
                double d = distanceToSqr(m);
                if (d < nearestDistSq) {
                    nearest = m;
                    nearestDistSq = d;
                }
            }
            lookAtEntityNow(nearest);
            dangerWarningCooldownLeft = dangerWarningCooldownTicks;
            alertPulseAnimationState.start(tickCount);
            // The chat alert uses the mob type's display name.
            String name = nearest.getType().getDescription().getString();
            sp.sendSystemMessage(Component.literal("Buddy: *alert* " + name + " nearby!"));
            if (soundsEnabled) {
                playSound(SoundEvents.HORSE_ANGRY, 0.6f, 1.0f);
            }
        }
        // Works independently of hostiles: below 30% of max health (under 6 for a max of 20), and
        // then at least 300 ticks pass before it repeats.
        if (owner.getHealth() < owner.getMaxHealth() * 0.3f && lowHealthWarningCooldownLeft <= 0) {
            lowHealthWarningCooldownLeft = Math.max(dangerWarningCooldownTicks, 300);
            sp.sendSystemMessage(Component.literal("Buddy: You're hurt. We should be careful."));
        }
    }

    private void watchForOwnerDeath() {
        LivingEntity owner = ownerLivingEntity();
        if (owner == null) {
            return;
        }
        // While the owner is still resolvable but dead, each 20-tick check overwrites the last
        // death location with the owner's current position and dimension.
        if (!owner.isAlive()) {
            memory.lastDeathLocation = new NamedLocation(BuddyDogEntity.dimensionKeyOf(owner.level()), owner.getX(), owner.getY(), owner.getZ());
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput valueOutput) {
        super.addAdditionalSaveData(valueOutput);
        // Goes through getIdentity so the JSON holds the live mode, memory and name.
        valueOutput.putString("BuddyIdentityJson", getIdentity().toJson());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput valueInput) {
        super.readAdditionalSaveData(valueInput);
        // A missing JSON string is passed as null, and the current identity name is supplied as
        // the fallback name.
        this.identity = BuddyIdentity.fromJson(valueInput.getString("BuddyIdentityJson").orElse(null), null, this.identity.name);
        // The form is forced to HORSE regardless of what the JSON held.
        this.identity.currentForm = CompanionForm.HORSE;
        this.memory = identity.memory != null ? identity.memory : BuddyMemoryData.empty();
        setMode(identity.mode == BuddyMode.GUIDE ? BuddyMode.FOLLOW : identity.mode);
    }

    /**
     * Walks toward the owner whenever the horse is beyond its leash: 10 blocks in GUARD, and the
     * configured follow distance otherwise. With the default of 5, the goal starts at a squared
     * distance over 25.
     */
    private static class BuddyHorseFollowGoal extends Goal {
        private final BuddyHorseEntity buddy;
        private int recalcCooldown;

        BuddyHorseFollowGoal(BuddyHorseEntity buddy) {
            this.buddy = buddy;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (buddy.isVehicle()) {
                return false;
            }
            if (buddy.getMode() == BuddyMode.STAY || buddy.getMode() == BuddyMode.GUIDE) {
                return false;
            }
            LivingEntity owner = buddy.ownerLivingEntity();
            if (owner == null || !owner.isAlive() || owner.level() != buddy.level()) {
                return false;
            }
            double leash = buddy.getMode() == BuddyMode.GUARD ? 10.0 : buddy.getFollowDistanceSetting();
            return buddy.distanceToSqr(owner) > (leash * leash);
        }

        @Override
        public boolean canContinueToUse() {
            // Re-checking canUse makes the goal end as soon as the horse is back within the leash,
            // or once it is ridden or switched to STAY or GUIDE.
            return canUse();
        }

        @Override
        public void stop() {
            buddy.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity owner = buddy.ownerLivingEntity();
            if (owner == null) {
                return;
            }
            buddy.getLookControl().setLookAt(owner);
            // Paths are recomputed every 10 ticks. The countdown is not reset on start, so after
            // an interrupted run the first repath may wait for the leftover ticks.
            if (--recalcCooldown <= 0) {
                recalcCooldown = 10;
                buddy.getNavigation().moveTo(owner, 1.2);
            }
        }
    }

    /**
     * Walks to the guide target at speed 1.1. On arrival it announces the arrival and calls
     * stopGuide, which returns the horse to FOLLOW so the follow goal can take over.
     */
    private static class BuddyHorseGuideGoal extends Goal {
        private final BuddyHorseEntity buddy;
        private int recalcCooldown;

        BuddyHorseGuideGoal(BuddyHorseEntity buddy) {
            this.buddy = buddy;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return !buddy.isVehicle() && buddy.getMode() == BuddyMode.GUIDE && buddy.guideTarget != null;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void stop() {
            buddy.getNavigation().stop();
        }

        @Override
        public void tick() {
            BlockPos target = buddy.guideTarget;
            if (target == null) {
                buddy.stopGuide();
                return;
            }
            // Arrival uses the squared block distance below 9: an offset of (2,2,0) gives 8 and
            // arrives, while (3,0,0) gives 9 and keeps walking.
            if (buddy.blockPosition().distSqr(target) < 9) {
                com.valbetor.aibuddy.util.ResourceLocator.announceArrivalIfResourceGuide(
                        buddy, buddy.ownerLivingEntity(), target);
                buddy.stopGuide();
                return;
            }
            if (--recalcCooldown <= 0) {
                recalcCooldown = 10;
                // The path aims at the centre of the target block, and is recomputed at most every
                // 10 ticks.
                buddy.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.1);
            }
        }
    }
}
