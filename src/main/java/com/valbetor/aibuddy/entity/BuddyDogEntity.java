/*
 * Runs a tamable dog companion whose behaviour lives almost entirely on the server, inside tick.
 * Each tick counts down shared cooldowns, runs a periodic state-sanity pass, then calls a fixed
 * sequence of update methods for fetch, digging, treats, free roam, rain shelter, hunting, idle
 * life, weather and sleep. Those methods coordinate only through shared fields such as fetchPhase,
 * digPhase, activeTreatItem, huntingPrey, activeHuntLoot and freeRoamActive; each checks the
 * others' flags before acting, and owner commands reset them. Visual state reaches clients through
 * synced entity data, while owner, name, personality and memory live in a BuddyIdentity saved as
 * JSON. Until identity.ownerUUID is set the dog is a stray: petting or meat raises one player's
 * trust until attemptBond tames it, records it in the ownership registry and starts naming.
 */
package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.chat.BuddyNamingManager;
import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyCollarColor;
import com.valbetor.aibuddy.customization.BuddyFurColor;
import com.valbetor.aibuddy.customization.BuddyFurPattern;
import com.valbetor.aibuddy.item.ModItems;
import com.valbetor.aibuddy.memory.BuddyMemoryData;
import com.valbetor.aibuddy.memory.NamedLocation;
import com.valbetor.aibuddy.ui.BuddyMenu;
import com.valbetor.aibuddy.util.ResourceLocator;
import com.valbetor.aibuddy.voice.BuddyVoiceService;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The dog form of Buddy.
 *
 * An unbonded dog is a <em>stray</em>: it wanders on its own and follows nobody.
 * Petting it with an empty hand or sharing meat raises one player's trust; once
 * trust reaches {@link BuddyConfig#bondingTrustThreshold} the dog is tamed by that
 * player and behaves as their Buddy. A stray set up for a first meeting bonds as
 * soon as its intended owner offers the ball or food.
 *
 * Strays that outlive the configured lifetime despawn when no player is nearby.
 */
public class BuddyDogEntity extends TamableAnimal implements BuddyCompanion {

    /**
     * Synced BuddyMode stored as its ordinal; getMode decodes it with fromOrdinalSafe, so an
     * out-of-range number still yields a usable mode. Every synced accessor here gets its default
     * in defineSynchedData, and it must be defined there before any get or set.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);
    /**
     * Server-set flag that clients turn into the tail-wag animation in onSyncedDataUpdated;
     * wagTail raises it and tick lowers it when tailWagTicksLeft reaches zero.
     */
    private static final EntityDataAccessor<Boolean> DATA_TAIL_WAG =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced sleep flag written by several routines (night sleep, voluntary rest, STAY dozing);
     * updateSleepState runs late in tick and has the final say each tick.
     */
    private static final EntityDataAccessor<Boolean> DATA_SLEEPING =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_THINKING =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced BuddyExpression ordinal; setExpression writes it and updateExpressionState resets it
     * to NORMAL when expressionTicksLeft runs out.
     */
    private static final EntityDataAccessor<Integer> DATA_EXPRESSION =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);
    /**
     * The five customization accessors mirror identity.breed, furColor, furPattern, collarColor
     * and accessory as ordinals, written only by syncCustomizationFromIdentity and read back
     * through enumAt with the same defaults used in defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> DATA_BREED =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FUR_COLOR =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FUR_PATTERN =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COLLAR_COLOR =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACCESSORY =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);
    /**
     * Sit pose progress from 0 to 20, moved one step per server tick toward the target;
     * getSitVisualProgress maps it to 0..1 for rendering.
     */
    private static final EntityDataAccessor<Integer> DATA_SIT_PROGRESS =
            SynchedEntityData.defineId(BuddyDogEntity.class, EntityDataSerializers.INT);

    /**
     * Tail wag follows the synced flag; attack, hurt and shake are started directly by the
     * tick-side helpers maybeAnimateAttack, maybeAnimateHurt, maybeShakeOffWater and
     * updateWeatherLife.
     */
    public final AnimationState tailWagAnimationState = new AnimationState();
    public final AnimationState attackAnimationState = new AnimationState();
    public final AnimationState hurtAnimationState = new AnimationState();
    public final AnimationState shakeAnimationState = new AnimationState();

    /**
     * Ticks until the synced tail-wag flag is cleared; wagTail resets it to 30, so repeated wags
     * extend a wag rather than restarting the animation.
     */
    private int tailWagTicksLeft;
    private int attackAnimTicksLeft;
    /**
     * Countdown consumed by tryStartAttackCooldown; tick lowers it by one each server tick.
     */
    private int attackCooldown;
    /**
     * Ticks spent standing still in STAY mode with no target; updateSleepState lets the dog doze
     * at night only after this passes 100.
     */
    private int stillTicks;
    /**
     * Starts at -1 so the first health reading is only stored and cannot be mistaken for damage by
     * maybeAnimateHurt.
     */
    private float lastCheckedHealth = -1f;

    /**
     * Distance in blocks the follow goal tries to keep behind the owner; applyConfig always resets
     * followDistance to this value, so no config field changes it.
     */
    private static final double PERMANENT_FOLLOW_DISTANCE = 2.15D;
    /**
     * Squared so it can be compared to distanceToSqr directly: 1.45 * 1.45 = 2.1025, so the dog is
     * nudged away once it is within about 1.45 blocks of the owner.
     */
    private static final double PERSONAL_SPACE_MIN_DISTANCE_SQ = 1.45D * 1.45D;

    /**
     * The fields below hold defaults until applyConfig copies and clamps the configured values
     * onto them.
     */
    private double followDistance = PERMANENT_FOLLOW_DISTANCE;
    private double runCatchupDistance = 7.0;
    private double teleportCatchupDistance = 24.0;
    private int scanRadius = 16;
    private boolean dangerWarningsEnabled = true;
    private int dangerWarningCooldownTicks = 200;
    private boolean soundsEnabled = true;
    private boolean particlesEnabled = true;
    private boolean animalDistractionsEnabled = true;
    private boolean animalCalloutsEnabled = true;
    private double animalDistractionRadius = 10.0;
    private int animalScanIntervalTicks = 40;
    private int animalCalloutCooldownTicks = 300;
    private int sameAnimalCalloutCooldownTicks = 1200;
    private double animalCalloutChance = 0.35;
    private boolean expressiveAnimationsEnabled = true;
    private boolean voiceEnabled = true;
    /**
     * Ticks before the current expression reverts to NORMAL; 0 means it is held until something
     * else changes it.
     */
    private int expressionTicksLeft;
    /**
     * Entity the dog keeps looking at while CURIOUS; setExpression drops it when any other
     * expression starts.
     */
    private LivingEntity attentionTarget;
    private int animalCalloutCooldownLeft;
    /**
     * Per-species callout countdowns keyed by display name such as "Cow"; tick decrements every
     * entry and removes those that reach zero, so an absent key means the species may be called
     * out again.
     */
    private final Map<String, Integer> speciesCalloutCooldowns = new HashMap<>();

    private BlockPos guideTarget;
    /**
     * Kept together with guideTarget; both are set by requestGuide and cleared by stopGuide.
     */
    private String guideTargetDimensionKey; // null for non-guiding
    /**
     * Per-dog bookkeeping passed to CompanionFollowSupport for stuck detection and come requests;
     * only those helpers read or change its contents.
     */
    private final CompanionFollowSupport.State followState = new CompanionFollowSupport.State();
    private int noRoomWarningCooldown;
    private int dangerScanCooldown;
    private int dangerWarningCooldownLeft;
    private int lowHealthWarningCooldownLeft;
    private boolean ownerWasAlive = true;
    private int barkCooldown;
    private int whineCooldown;
    private int alertBarkCooldown;
    private int trickLockTicks;
    private boolean wasInWater;
    /**
     * Build-marker corners pulsed with particles while markerTicksLeft is above zero; reset to an
     * empty list when the timer ends.
     */
    private List<BlockPos> activeMarkers = List.of();
    private int markerTicksLeft;

    /**
     * Same object as identity.memory once setIdentity or load has run; getIdentity writes it back
     * into the identity before handing the identity out.
     */
    private BuddyMemoryData memory = BuddyMemoryData.empty();
    /**
     * Owner, name, personality levels, bond points and appearance; isUnbonded looks only at
     * identity.ownerUUID, not at the tamed state.
     */
    private BuddyIdentity identity = new BuddyIdentity();

    /**
     * Float-capable navigation lets paths cross water instead of being refused.
     */
    public BuddyDogEntity(EntityType<? extends BuddyDogEntity> type, Level level) {
        super(type, level);
        this.getNavigation().setCanFloat(true);
    }

    /**
     * Base attribute values; applyConfig later overwrites max health and attack damage with the
     * configured numbers.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2);
    }

    /**
     * Copies config values and clamps the risky ones: distraction radius at least 2, scan interval
     * at least 10 ticks, callout cooldown at least 20, and the per-species cooldown never shorter
     * than the general one. For example, a general cooldown of 300 with a per-species value of 100
     * gives 300 for both; a callout chance of 1.5 becomes 1.0.
     */
    public void applyConfig(BuddyConfig config) {
        this.followDistance = PERMANENT_FOLLOW_DISTANCE;
        this.runCatchupDistance = config.runCatchupDistance;
        this.teleportCatchupDistance = config.teleportCatchupDistance;
        this.scanRadius = config.scanRadius;
        this.dangerWarningsEnabled = config.dangerWarningsEnabled;
        this.dangerWarningCooldownTicks = config.dangerWarningCooldownTicks;
        this.soundsEnabled = config.soundsEnabled;
        this.particlesEnabled = config.particlesEnabled;
        this.animalDistractionsEnabled = config.animalDistractionsEnabled;
        this.animalCalloutsEnabled = config.animalCalloutsEnabled;
        this.animalDistractionRadius = Math.max(2.0, config.animalDistractionRadius);
        this.animalScanIntervalTicks = Math.max(10, config.animalScanIntervalTicks);
        this.animalCalloutCooldownTicks = Math.max(20, config.animalCalloutCooldownTicks);
        this.sameAnimalCalloutCooldownTicks = Math.max(this.animalCalloutCooldownTicks, config.sameAnimalCalloutCooldownTicks);
        this.animalCalloutChance = Math.max(0.0, Math.min(1.0, config.animalCalloutChance));
        this.expressiveAnimationsEnabled = config.expressiveAnimationsEnabled;
        this.voiceEnabled = config.voiceEnabled;
        // Changes the base max health and refills health to the same value, so applying config
        // also fully heals the dog.
        if (this.getAttribute(Attributes.MAX_HEALTH) != null) {
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(config.buddyHealth);
            this.setHealth((float) config.buddyHealth);
        }
        if (this.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(config.buddyAttackDamage);
        }
    }

    // ---- BuddyCompanion interface -----------------------------------------

    @Override
    public CompanionForm getForm() {
        return CompanionForm.DOG;
    }

    @Override
    public Mob asEntity() {
        return this;
    }

    /**
     * Refreshes the identity from live state before returning it, so saves and registry records
     * see the current mode, memory and name. The name is only overwritten when a custom name
     * exists, so a nameless dog keeps whatever name the identity already held.
     */
    @Override
    public BuddyIdentity getIdentity() {
        // A dig holds the dog in STAY; the identity keeps the mode it goes back to.
        identity.mode = isDigging() ? digPreviousMode : getMode();
        identity.memory = memory;
        identity.currentForm = CompanionForm.DOG;
        if (this.getCustomName() != null) {
            identity.name = this.getCustomName().getString();
        }
        return identity;
    }

    @Override
    public void setIdentity(BuddyIdentity newIdentity) {
        // Replaces identity and memory together so they keep pointing at the same memory object.
        // GUIDE is turned into FOLLOW because the guide target is not part of the identity, and
        // BuddyGuideGoal cannot run without it.
        this.identity = newIdentity;
        this.memory = newIdentity.memory != null ? newIdentity.memory : BuddyMemoryData.empty();
        setMode(newIdentity.mode == BuddyMode.GUIDE ? BuddyMode.FOLLOW : newIdentity.mode);
        if (newIdentity.name != null) {
            this.setCustomName(Component.literal(newIdentity.name));
            this.setCustomNameVisible(true);
        }
        syncCustomizationFromIdentity();
    }

    /**
     * Pushes identity appearance into synced data; any null field falls back to the same default
     * defineSynchedData uses.
     */
    public void syncCustomizationFromIdentity() {
        entityData.set(DATA_BREED, orDefault(identity.breed, BuddyBreed.LABRADOR).ordinal());
        entityData.set(DATA_FUR_COLOR, orDefault(identity.furColor, BuddyFurColor.CLASSIC).ordinal());
        entityData.set(DATA_FUR_PATTERN, orDefault(identity.furPattern, BuddyFurPattern.SADDLE).ordinal());
        entityData.set(DATA_COLLAR_COLOR, orDefault(identity.collarColor, BuddyCollarColor.RED).ordinal());
        entityData.set(DATA_ACCESSORY, orDefault(identity.accessory, BuddyAccessory.NONE).ordinal());
    }

    private static <T> T orDefault(T value, T fallback) { return value == null ? fallback : value; }
    /**
     * Bounds-checked ordinal lookup: an index of 7 against a five-value enum, or any negative
     * index, returns the fallback instead of throwing.
     */
    private static <T> T enumAt(T[] values, int index, T fallback) { return index >= 0 && index < values.length ? values[index] : fallback; }

    /**
     * Appearance getters read the synced ordinals, so they reflect the last
     * syncCustomizationFromIdentity call even on the client.
     */
    public BuddyBreed getBreedVisual() { return enumAt(BuddyBreed.values(), entityData.get(DATA_BREED), BuddyBreed.LABRADOR); }
    public BuddyFurColor getFurColorVisual() { return enumAt(BuddyFurColor.values(), entityData.get(DATA_FUR_COLOR), BuddyFurColor.CLASSIC); }
    public BuddyFurPattern getFurPatternVisual() { return enumAt(BuddyFurPattern.values(), entityData.get(DATA_FUR_PATTERN), BuddyFurPattern.SADDLE); }
    public BuddyCollarColor getCollarColorVisual() { return enumAt(BuddyCollarColor.values(), entityData.get(DATA_COLLAR_COLOR), BuddyCollarColor.RED); }
    public BuddyAccessory getAccessoryVisual() { return enumAt(BuddyAccessory.values(), entityData.get(DATA_ACCESSORY), BuddyAccessory.NONE); }

    /**
     * Ownership is judged by the identity's owner UUID alone; tick, mobInteract and most behaviour
     * branch on this.
     */
    public boolean isUnbonded() {
        return identity.ownerUUID == null;
    }

    // ---- Stray trust ------------------------------------------------------

    private static final int TRUST_PER_FEED = 2;
    /**
     * Feeding adds 2 trust and petting adds 1. With a threshold of 10, a player needs five feeds,
     * or ten pets spaced at least PET_COOLDOWN_TICKS apart, or any mix reaching 10.
     */
    private static final int TRUST_PER_PET = 1;
    private static final int PET_COOLDOWN_TICKS = 30;
    /**
     * Trust points belonging only to trustedPlayerUUID; reset to 0 whenever that candidate
     * changes, expires or is refused by attemptBond.
     */
    private int trust;
    private UUID trustedPlayerUUID;
    private int petCooldown;
    /**
     * Milestone flags so each stray message is sent once per candidate; cleared together with
     * trust.
     */
    private boolean strayGreeted;
    private boolean strayWarmedUp;
    private boolean strayTrusted;
    /**
     * Reset to candidateExpiryTicks on each counted interaction; when it reaches zero in
     * updateCandidateExpiry, the candidate and trust are dropped so another player can start.
     */
    private int candidateExpiryCountdown;
    /**
     * Ticks spent as an unbonded stray; zeroed every tick once bonded, and never advanced while a
     * first-meeting owner is set.
     */
    private int strayLifetimeTicks;

    /**
     * Player this stray is reserved for; while set, the lifetime despawn is suspended and only
     * this player can bond it through the ball or food.
     */
    private UUID firstMeetingIntendedOwner;
    /**
     * Positions of the fence post and sign placed for the adoption scene, removed by
     * releaseAdoptionScene when the scene ends.
     */
    private BlockPos adoptionPostPos;
    private BlockPos adoptionSignPos;

    public void setFirstMeetingIntendedOwner(UUID owner) {
        this.firstMeetingIntendedOwner = owner;
    }

    public boolean hasFirstMeetingIntendedOwner() {
        return firstMeetingIntendedOwner != null;
    }

    /**
     * Null-safe comparison: a null player never matches, even when no intended owner is set.
     */
    public boolean isFirstMeetingCandidateFor(UUID playerId) {
        return playerId != null && playerId.equals(firstMeetingIntendedOwner);
    }

    // ---- Vanilla mob plumbing ---------------------------------------------

    @Override
    protected void registerGoals() {
        // Lower numbers win. Melee attack sits above guide and follow so combat preempts them, and
        // the stray wander goal is last and only runs while unbonded.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, true));
        this.goalSelector.addGoal(2, new BuddyGuideGoal(this));
        this.goalSelector.addGoal(3, new BuddyFollowGoal(this));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(6, new StrayWanderGoal(this, 0.8));

        // Revenge first, then defending the owner, then joining the owner's attacks; canAttack
        // filters what any of these may pick.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(3, new OwnerHurtTargetGoal(this));
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    /**
     * Excludes the owner and every tamed animal (including other players' pets) before the
     * inherited checks; this applies to the target goals and to setTarget during prey hunting.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        if (target == null) return false;
        if (this.isOwnedBy(target)) return false;
        if (target instanceof TamableAnimal otherTame && otherTame.isTame()) return false;
        return super.canAttack(target);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults match the fallbacks used by the getters, so a fresh entity and a bad ordinal
        // render the same way.
        super.defineSynchedData(builder);
        builder.define(DATA_MODE, BuddyMode.FOLLOW.ordinal());
        builder.define(DATA_TAIL_WAG, false);
        builder.define(DATA_SLEEPING, false);
        builder.define(DATA_THINKING, false);
        builder.define(DATA_EXPRESSION, BuddyExpression.NORMAL.ordinal());
        builder.define(DATA_BREED, BuddyBreed.LABRADOR.ordinal());
        builder.define(DATA_FUR_COLOR, BuddyFurColor.CLASSIC.ordinal());
        builder.define(DATA_FUR_PATTERN, BuddyFurPattern.SADDLE.ordinal());
        builder.define(DATA_COLLAR_COLOR, BuddyCollarColor.RED.ordinal());
        builder.define(DATA_ACCESSORY, BuddyAccessory.NONE.ordinal());
        builder.define(DATA_SIT_PROGRESS, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Runs on the receiving side when the wag flag changes; animateWhen starts the animation
        // on true and stops it on false.
        super.onSyncedDataUpdated(key);
        if (key == DATA_TAIL_WAG) {
            tailWagAnimationState.animateWhen(entityData.get(DATA_TAIL_WAG), this.tickCount);
        }
    }

    public boolean isSleeping() { return entityData.get(DATA_SLEEPING); }
    private void setSleeping(boolean sleeping) { entityData.set(DATA_SLEEPING, sleeping); }
    public boolean isThinking() { return entityData.get(DATA_THINKING); }
    public void setThinking(boolean thinking) { entityData.set(DATA_THINKING, thinking); }
    public BuddyExpression getExpression() { return BuddyExpression.fromOrdinalSafe(entityData.get(DATA_EXPRESSION)); }
    /**
     * With expressive animations off, only NORMAL gets through, so clearExpression still works. A
     * duration of 0 means the expression stays until replaced, and leaving CURIOUS also drops the
     * attention target.
     */
    public void setExpression(BuddyExpression expression, int durationTicks) {
        if (!expressiveAnimationsEnabled && expression != BuddyExpression.NORMAL) return;
        entityData.set(DATA_EXPRESSION, expression.ordinal());
        expressionTicksLeft = Math.max(0, durationTicks);
        if (expression != BuddyExpression.CURIOUS) attentionTarget = null;
    }
    public void clearExpression() { setExpression(BuddyExpression.NORMAL, 0); }
    /**
     * Maps 0..20 to 0..1; a stored 10 gives 0.5.
     */
    public float getSitVisualProgress() { return Mth.clamp(entityData.get(DATA_SIT_PROGRESS) / 20.0F, 0.0F, 1.0F); }
    /**
     * Moves one step per call toward 20 when ordered to sit, or 0 otherwise, so a full sit or
     * stand takes 20 ticks. The value is only written when it changed, to avoid sending unchanged
     * data.
     */
    private void updateSitVisualProgress() {
        int progress = entityData.get(DATA_SIT_PROGRESS);
        int target = isOrderedToSit() ? 20 : 0;
        if (progress < target) progress++;
        else if (progress > target) progress--;
        if (progress != entityData.get(DATA_SIT_PROGRESS)) entityData.set(DATA_SIT_PROGRESS, progress);
    }
    public void startTalking(String text) {
        int length = text == null ? 0 : text.length();
        int ticks = Math.max(18, Math.min(120, 12 + length * 2));
        startTalkingForTicks(ticks);
    }

    /**
     * Clamps to 18..360 ticks; shorter requests still show at least 18 ticks of talking.
     */
    public void startTalkingForTicks(int ticks) { setExpression(BuddyExpression.TALKING, Math.max(18, Math.min(360, ticks))); }
    /**
     * Starts the talking expression before handing the line to the voice service, so the animation
     * plays even if the voice path does nothing.
     */
    private void speakGenerated(ServerPlayer player, String text) {
        startTalking(text);
        BuddyVoiceService.speak(player, this, text, AIBuddyMod.CONFIG);
    }

    /**
     * Used for first-meeting strays, and reapplied on load; SAD with duration 0 persists until
     * another expression replaces it.
     */
    public void startSadAdoptionPose() {
        this.setOrderedToSit(true);
        this.setExpression(BuddyExpression.SAD, 0);
    }

    public void setAdoptionScene(BlockPos postPos, BlockPos signPos) {
        this.adoptionPostPos = postPos;
        this.adoptionSignPos = signPos;
    }

    /**
     * Runs only on the server. The leash knot is removed only if the current leash holder is a
     * fence knot, and each prop block is removed only if it is still an oak sign or oak fence, so
     * a block the player replaced is left alone. Both positions are cleared either way.
     */
    private void releaseAdoptionScene() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (getLeashHolder() instanceof LeashFenceKnotEntity knot) {
            removeLeash();
            knot.discard();
        }
        if (adoptionSignPos != null && sl.getBlockState(adoptionSignPos).is(Blocks.OAK_SIGN)) {
            sl.removeBlock(adoptionSignPos, false);
        }
        if (adoptionPostPos != null && sl.getBlockState(adoptionPostPos).is(Blocks.OAK_FENCE)) {
            sl.removeBlock(adoptionPostPos, false);
        }
        adoptionPostPos = null;
        adoptionSignPos = null;
    }

    // ---- Favorite Ball fetch ------------------------------------------------------
    // The active-ball reference is runtime-only and is not saved with the entity.

    private enum FetchPhase {
        /**
         * A fetch goes CHASE to RETURN, may detour once through KEEP_AWAY and back to RETURN, and
         * ends at NONE through finishFetch, recovery or cancellation.
         */
        NONE,
        CHASE,
        RETURN,
        KEEP_AWAY
    }

    /**
     * Runtime-only reference to the thrown ball; every phase checks it is still alive before
     * touching it.
     */
    private ItemEntity activeFetchBall;
    private FetchPhase fetchPhase = FetchPhase.NONE;
    private int fetchRecalcCooldown;
    private int keepAwayTicks;
    /**
     * Limits a session to one keep-away detour; after the detour, the next arrival at the owner
     * finishes the fetch.
     */
    private boolean keepAwayAlreadyPlayed;
    /**
     * Mode to restore when the fetch ends normally; startFetch forces FOLLOW for the duration.
     */
    private BuddyMode fetchPreviousMode = BuddyMode.FOLLOW;
    private boolean fetchWasSitting;
    /**
     * Squared thresholds: pickup within 1.65 blocks, hand-back within 2 blocks, and a chase gives
     * up beyond 64 blocks.
     */
    private static final double FETCH_PICKUP_DISTANCE_SQ = 1.65D * 1.65D;
    private static final double FETCH_RETURN_DISTANCE_SQ = 2.0D * 2.0D;
    private static final double FETCH_MAX_BALL_DISTANCE_SQ = 64.0D * 64.0D;
    private static final int FETCH_KEEP_AWAY_EVERY_N_RETURNS = 3;
    /**
     * Counts completed returns toward keepAwayReturnThreshold; clearFetchState does not reset it,
     * so it carries across sessions until a keep-away fires.
     */
    private int fetchReturnsSinceKeepAway;
    private static final int BALL_ANTICIPATION_COOLDOWN_TICKS = 100;
    /**
     * Remembers last tick's holding state so updateBallAnticipation reacts only when the owner
     * starts holding the ball.
     */
    private boolean ownerWasHoldingFavoriteBall;
    private int ballAnticipationCooldown;

    public boolean isFetchingBall() {
        return fetchPhase != FetchPhase.NONE;
    }

    /**
     * Starts a fetch session chasing the given ball item. Returns false if the
     * dog is not owned by the player or is already fetching.
     */
    public boolean startFetch(ItemEntity ball, ServerPlayer owner) {
        // Refuses a dead or missing ball, a missing owner, a stray, another player's dog, or a dog
        // already fetching.
        if (ball == null || !ball.isAlive() || owner == null || isUnbonded() || !isOwnedBy(owner)) return false;
        if (isFetchingBall()) return false;
        // Ends free roam, hunting and idle routines first, then cancels any dig, so no other
        // session keeps steering the dog during the chase.
        markOwnerInteraction();
        cancelDigging(false);
        activeFetchBall = ball;
        fetchPhase = FetchPhase.CHASE;
        fetchRecalcCooldown = 0;
        keepAwayTicks = 0;
        keepAwayAlreadyPlayed = false;
        // The mode is captured before it is forced to FOLLOW, so clearFetchState(true) can put
        // back STAY or GUARD afterwards.
        fetchPreviousMode = getMode();
        fetchWasSitting = false;
        setOrderedToSit(false);
        setSleeping(false);
        setMode(BuddyMode.FOLLOW);
        getNavigation().stop();
        wagTail();
        setExpression(BuddyExpression.EXCITED, 80);
        return true;
    }

    /**
     * For callers that remove the ball themselves: the ball is made collectable again and the
     * session ends without restoring the earlier mode.
     */
    public void releaseFetchBallForExternalRemoval() {
        releaseActiveFetchBallToWorld();
        clearFetchState(false);
    }

    private void cancelFetchAndRestoreBehavior() {
        releaseActiveFetchBallToWorld();
        clearFetchState(true);
    }

    /**
     * A zero pickup delay undoes the hold applied while carried, so players can collect the ball
     * again; dead or missing balls are skipped.
     */
    private void releaseActiveFetchBallToWorld() {
        if (activeFetchBall == null || !activeFetchBall.isAlive()) return;
        activeFetchBall.setPickUpDelay(0);
        activeFetchBall.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Removes the active ball entity and gives the owner a fresh ball unless they
     * already carry one; if the inventory is full the ball is dropped at their feet.
     */
    private void recoverFavoriteBallToOwner(ServerPlayer owner, String message) {
        // The old ball entity is removed before the check, so it cannot count as the owner's ball.
        // The whole inventory is scanned, and a new ball is given only if none is found; if the
        // inventory is full, it is dropped half a block above the owner's feet with no pickup
        // delay. The mode is not restored here.
        if (activeFetchBall != null && activeFetchBall.isAlive()) activeFetchBall.discard();
        boolean alreadyHasOne = false;
        Inventory inventory = owner.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            var stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.BUDDY_BALL) {
                alreadyHasOne = true;
                break;
            }
        }
        if (!alreadyHasOne) {
            var recovered = new ItemStack(ModItems.BUDDY_BALL);
            if (!inventory.add(recovered)) {
                var drop = new ItemEntity(owner.level(), owner.getX(), owner.getY() + 0.5D, owner.getZ(), recovered);
                drop.setPickUpDelay(0);
                owner.level().addFreshEntity(drop);
            }
        }
        if (message != null && !message.isBlank()) owner.sendSystemMessage(Component.literal(message));
        clearFetchState(false);
    }

    /**
     * Strays, and dogs busy fetching or digging, reset the edge flag so an already-held ball
     * triggers as soon as they are free.
     */
    private void updateBallAnticipation() {
        if (isUnbonded() || isFetchingBall() || isDigging()) {
            ownerWasHoldingFavoriteBall = false;
            return;
        }
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) {
            ownerWasHoldingFavoriteBall = false;
            return;
        }
        boolean holdingBall = owner.getMainHandItem().getItem() == ModItems.BUDDY_BALL
                || owner.getOffhandItem().getItem() == ModItems.BUDDY_BALL;
        // Fires only when holding starts, with the owner within 12 blocks and the 100-tick
        // cooldown done. The flag is still updated when the cooldown blocks it, so a ball held
        // continuously does not trigger once the cooldown runs out.
        if (holdingBall && !ownerWasHoldingFavoriteBall && ballAnticipationCooldown <= 0 && this.distanceToSqr(owner) <= 12.0D * 12.0D) {
            // One of three lines chosen at random; the Master wording depends on the identity's
            // addressOwnerAsMaster setting.
            String line = this.identity.addressOwnerAsMaster ? switch (this.random.nextInt(3)) {
                case 0 -> "Oh boy, the ball! Throw it, Master!";
                case 1 -> "The ball! Come on, Master - throw it!";
                default -> "Yes! Ball time! Throw it, Master!";
            } : switch (this.random.nextInt(3)) {
                case 0 -> "Oh boy, the ball! Throw it!";
                case 1 -> "The ball! Come on - throw it!";
                default -> "Yes! Ball time! Throw it!";
            };
            owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
            wagTail();
            setExpression(BuddyExpression.EXCITED, 90);
            speakGenerated(owner, line);
            ballAnticipationCooldown = BALL_ANTICIPATION_COOLDOWN_TICKS;
        }
        ownerWasHoldingFavoriteBall = holdingBall;
    }

    /**
     * Checks run in order: a missing owner or one in another dimension cancels and restores
     * behaviour; a vanished ball triggers recovery; a chase beyond 64 blocks is abandoned with a
     * message and recovery. Only then does the current phase run.
     */
    private void updateFetchSession() {
        if (!isFetchingBall()) return;
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) {
            cancelFetchAndRestoreBehavior();
            return;
        }
        if (activeFetchBall == null || !activeFetchBall.isAlive()) {
            // The ball entity is gone, so hand the owner a ball back.
            recoverFavoriteBallToOwner(owner, "Buddy's Favorite Ball was recovered and returned to you.");
            return;
        }
        // Only the chase is cut short by distance; while returning or playing keep-away the dog
        // carries the ball, so it cannot be that far off.
        if (this.distanceToSqr(activeFetchBall) > FETCH_MAX_BALL_DISTANCE_SQ && fetchPhase == FetchPhase.CHASE) {
            String line = "That ball went too far! I'll bring the toy back safely.";
            owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
            speakGenerated(owner, line);
            recoverFavoriteBallToOwner(owner, null);
            return;
        }
        switch (fetchPhase) {
            case CHASE -> updateFetchChase(owner);
            case RETURN -> updateFetchReturn(owner);
            case KEEP_AWAY -> updateFetchKeepAway(owner);
            default -> {}
        }
    }

    /**
     * Within 1.65 blocks the ball counts as picked up: the maximal pickup delay keeps players from
     * grabbing it while carried, and RETURN starts with an immediate repath. Otherwise the path to
     * the ball's current spot is renewed every 6 ticks at speed 1.4, following a ball that still
     * rolls.
     */
    private void updateFetchChase(ServerPlayer owner) {
        if (this.distanceToSqr(activeFetchBall) <= FETCH_PICKUP_DISTANCE_SQ) {
            fetchPhase = FetchPhase.RETURN;
            fetchRecalcCooldown = 0;
            activeFetchBall.setPickUpDelay(32767);
            activeFetchBall.setDeltaMovement(Vec3.ZERO);
            wagTail();
            setExpression(BuddyExpression.EXCITED, 80);
            return;
        }
        if (--fetchRecalcCooldown <= 0) {
            fetchRecalcCooldown = 6;
            getNavigation().moveTo(activeFetchBall.getX(), activeFetchBall.getY(), activeFetchBall.getZ(), 1.4);
        }
    }

    /**
     * Number of returns before a keep-away, by clamped playfulness: 0 needs 6, 1 needs 4, 2 needs
     * 3, 3 needs 2, and any higher level needs 1.
     */
    private int keepAwayReturnThreshold() {
        return switch (BuddyIdentity.clampLevel(identity.playfulness)) {
            case 0 -> 6;
            case 1 -> 4;
            case 2 -> 3;
            case 3 -> 2;
            default -> 1;
        };
    }

    /**
     * Each arrival within 2 blocks of the owner counts a return. With playfulness 2 the third
     * return starts keep-away lasting 60 + 2*15 + 0..40 = 90..130 ticks; otherwise the ball is
     * handed over. Away from the owner, the path to them is renewed every 7 ticks.
     */
    private void updateFetchReturn(ServerPlayer owner) {
        holdFetchBallAtMouth();
        if (this.distanceToSqr(owner) <= FETCH_RETURN_DISTANCE_SQ) {
            fetchReturnsSinceKeepAway++;
            if (!keepAwayAlreadyPlayed && fetchReturnsSinceKeepAway >= keepAwayReturnThreshold()) {
                fetchReturnsSinceKeepAway = 0;
                keepAwayAlreadyPlayed = true;
                fetchPhase = FetchPhase.KEEP_AWAY;
                keepAwayTicks = 60 + identity.playfulness * 15 + random.nextInt(41);
                fetchRecalcCooldown = 0;
                String line = identity.addressOwnerAsMaster ? "Catch me, Master!" : "Catch me!";
                owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
                speakGenerated(owner, line);
                return;
            }
            finishFetch(owner);
            return;
        }
        if (--fetchRecalcCooldown <= 0) {
            fetchRecalcCooldown = 7;
            getNavigation().moveTo(owner, 1.35);
        }
    }

    /**
     * Every 10 ticks, targets a point 4.5 blocks straight away from the owner on the horizontal
     * plane. If the dog stands on the owner's spot the direction is random, because a zero vector
     * has no direction. When the timer ends, RETURN resumes with an immediate repath.
     */
    private void updateFetchKeepAway(ServerPlayer owner) {
        holdFetchBallAtMouth();
        if (--keepAwayTicks <= 0) {
            fetchPhase = FetchPhase.RETURN;
            fetchRecalcCooldown = 0;
            return;
        }
        if (--fetchRecalcCooldown <= 0) {
            fetchRecalcCooldown = 10;
            Vec3 away = this.position().subtract(owner.position());
            away = new Vec3(away.x, 0.0D, away.z);
            if (away.lengthSqr() < 0.0001D) away = new Vec3(random.nextDouble() - 0.5D, 0.0D, random.nextDouble() - 0.5D);
            away = away.normalize();
            Vec3 target = this.position().add(away.scale(4.5D));
            getNavigation().moveTo(target.x, target.y, target.z, 1.45);
        }
    }

    /**
     * Places the ball 0.48 blocks ahead at 58% of body height, resetting pickup delay and motion
     * each tick so it neither falls nor gets collected. Looking straight up or down leaves no
     * horizontal direction, so +Z is used.
     */
    private void holdFetchBallAtMouth() {
        if (activeFetchBall == null || !activeFetchBall.isAlive()) return;
        Vec3 look = this.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
        if (flatLook.lengthSqr() < 0.0001D) flatLook = new Vec3(0.0D, 0.0D, 1.0D); else flatLook = flatLook.normalize();
        Vec3 mouth = this.position().add(flatLook.scale(0.48D)).add(0.0D, this.getBbHeight() * 0.58D, 0.0D);
        activeFetchBall.setPickUpDelay(32767);
        activeFetchBall.setPos(mouth.x, mouth.y, mouth.z);
        activeFetchBall.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Drops the ball 0.35 blocks ahead of the owner's view, 0.25 above their feet, with a small
     * upward pop and no pickup delay. Then it speaks, shows hearts, adds 3 bond points and
     * restores the earlier mode.
     */
    private void finishFetch(ServerPlayer owner) {
        if (activeFetchBall != null && activeFetchBall.isAlive()) {
            activeFetchBall.setPickUpDelay(0);
            Vec3 drop = owner.position().add(owner.getLookAngle().scale(0.35D));
            activeFetchBall.setPos(drop.x, owner.getY() + 0.25D, drop.z);
            activeFetchBall.setDeltaMovement(0.0D, 0.08D, 0.0D);
        }
        String line = identity.addressOwnerAsMaster ? "Again, Master!" : "Again!";
        owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
        speakGenerated(owner, line);
        wagTail();
        spawnHeartParticles();
        identity.addBondPoints(3);
        clearFetchState(true);
    }

    /**
     * Chat prefix; a null or blank identity name shows as "Buddy".
     */
    private String displayName() {
        return identity.name == null || identity.name.isBlank() ? "Buddy" : identity.name;
    }

    /**
     * Shared end of every fetch. With restoreBehavior the saved mode comes back and sitting is
     * cleared; without it the mode stays FOLLOW. fetchReturnsSinceKeepAway is kept on purpose for
     * the next session.
     */
    private void clearFetchState(boolean restoreBehavior) {
        activeFetchBall = null;
        fetchPhase = FetchPhase.NONE;
        fetchRecalcCooldown = 0;
        keepAwayTicks = 0;
        keepAwayAlreadyPlayed = false;
        getNavigation().stop();
        if (restoreBehavior) {
            BuddyMode restore = fetchPreviousMode == null ? BuddyMode.FOLLOW : fetchPreviousMode;
            setMode(restore);
            setOrderedToSit(false);
        }
        fetchPreviousMode = BuddyMode.FOLLOW;
        fetchWasSitting = false;
    }

    // ---- Mode (synced) ----------------------------------------------------

    @Override
    public BuddyMode getMode() {
        return BuddyMode.fromOrdinalSafe(entityData.get(DATA_MODE));
    }

    @Override
    public void setMode(BuddyMode mode) {
        // Writes only the synced value; identity.mode catches up the next time getIdentity runs.
        entityData.set(DATA_MODE, mode.ordinal());
    }

    /**
     * Package-private so the nested follow goal can read the distance it compares against.
     */
    double getFollowDistanceSetting() { return followDistance; }
    @Override
    public BuddyMemoryData getMemory() { return memory; }

    // ---- Burrow + dig -----------------------------------------------------
    // Digging removes one natural block at a time to carve a small staircase near
    // the owner. Only dirt, sand, gravel, clay and snow blocks are ever dug.

    private static final int DIG_SNIFF_TICKS = 52; // 2.6 seconds
    /**
     * Dig timings in ticks: 180 to reach the approach spot, 24 per block, 900 cooldown after a
     * finished dig, and 120 of chewing when the reward is a bone.
     */
    private static final int DIG_MOVE_TIMEOUT_TICKS = 180;
    private static final int DIG_TICKS_PER_BLOCK = 24;
    private static final int DIG_COOLDOWN_TICKS = 900;
    private static final int BONE_PLAY_TICKS = 120;
    /**
     * Six blocks form the staircase shape laid out in digBlockForIndex and checked in
     * isSafeDigStaircase.
     */
    private static final int DIG_STAIR_BLOCK_COUNT = 6;

    /**
     * Outcome of requestDig. updateAutonomousDigging retries sooner after COOLDOWN than after the
     * other refusals.
     */
    public enum DigStartResult {
        STARTED,
        DISABLED,
        BUSY,
        COOLDOWN,
        NO_SAFE_GROUND,
        NOT_OWNER
    }

    /**
     * A dig runs SNIFFING to MOVING to DIGGING, then BONE_PLAY when the reward is a bone, then
     * RETURNING_LOOT to CELEBRATING, and finally NONE.
     */
    private enum DigPhase {
        NONE,
        SNIFFING,
        MOVING,
        DIGGING,
        BONE_PLAY,
        RETURNING_LOOT,
        CELEBRATING
    }

    /**
     * target is the top block dug first, approach is the air block where the dog stands beside it,
     * and stairDirection is the side the approach lies on; digging proceeds in the opposite
     * direction.
     */
    private record DigSite(BlockPos target, BlockPos approach, Direction stairDirection) {}

    private DigPhase digPhase = DigPhase.NONE;
    private BlockPos digTarget;
    private BlockPos digApproach;
    private Direction digStairDirection;
    private int digPhaseTicks;
    private int digDepth;
    private int digCooldownLeft;
    /**
     * Mode saved at dig start; getIdentity reports it while digging, so a save during a dig does
     * not store the temporary STAY.
     */
    private BuddyMode digPreviousMode = BuddyMode.FOLLOW;
    private boolean digWasSitting;
    /**
     * -1 means unarmed; free roam arms it with 80..240 ticks, and it counts down only while free
     * roaming.
     */
    private int autonomousDigCountdown = -1;
    /**
     * The chew bone is the same entity as activeDigTreasure while chewing; after chewing, the bone
     * becomes the treasure carried home.
     */
    private ItemEntity activeChewBone;
    private ItemEntity activeDigTreasure;
    private int bonePlayTicksLeft;

    /**
     * 300 quiet ticks, 15 seconds, of no owner commands or activity before free roam starts.
     */
    private static final int FREE_ROAM_DELAY_TICKS = 300;
    /**
     * Free roam, prey chasing and digging all use this 28-block limit to keep the dog near the
     * owner.
     */
    private static final double FREE_ROAM_MAX_OWNER_DISTANCE = 28.0;
    private int quietOwnerTicks;
    private boolean freeRoamActive;
    private int freeRoamMoveCooldown;

    // ---- Small prey instinct: chase, bring food back ----------------------

    private Animal huntingPrey;
    /**
     * Chickens and rabbits are food prey and are attacked; frogs and armadillos are play prey and
     * only followed.
     */
    private boolean huntingPreyIsFood;
    /**
     * Last seen prey position; drops are searched around it after the kill, since the body is gone
     * by then.
     */
    private Vec3 lastPreyHuntPos;
    private int preyHuntLootWaitTicks;
    private int playPreyTicksLeft;
    private ItemEntity activeHuntLoot;
    private int huntLootRecalcCooldown;

    /**
     * A treat is approached first; a bone is then chewed in place, while food is eaten straight
     * away without another phase.
     */
    private enum TreatPhase {
        NONE,
        APPROACH,
        CHEW_BONE
    }

    private TreatPhase treatPhase = TreatPhase.NONE;
    private ItemEntity activeTreatItem;
    private int treatTicksLeft;
    private int treatScanCooldown;
    /**
     * -1 means no idle routine is scheduled; set when free roam is active and cleared when it
     * ends.
     */
    private int idleLifeCountdown = -1;
    private int idleLifeTicksLeft;
    private BuddyExpression idleLifeExpression = BuddyExpression.NORMAL;
    /**
     * Remaining ticks of a voluntary nap; updateSleepState also reads it to keep the dog asleep.
     */
    private int voluntaryRestTicksLeft;

    public boolean isDigging() {
        return digPhase != DigPhase.NONE;
    }

    /**
     * Adds one extra tick of dig progress, at most to 23. The block itself is still removed by
     * updateDigSession's own tick reaching 24, so this helper never calls digOneBlock.
     */
    public void acceptFamilyDigAssist() {
        if (digPhase != DigPhase.DIGGING || digPhaseTicks >= DIG_TICKS_PER_BLOCK - 1) return;
        digPhaseTicks++;
        if (this.tickCount % 20 == 0) spawnDigParticles();
    }

    /**
     * Checks run in order, so a stray reports NOT_OWNER even if digging is disabled. A fetch, an
     * active dig or a combat target gives BUSY, and the cooldown is checked before the costly site
     * search.
     */
    public DigStartResult requestDig(ServerPlayer owner) {
        if (owner == null || isUnbonded() || !isOwnedBy(owner)) return DigStartResult.NOT_OWNER;
        if (!identity.diggingEnabled) return DigStartResult.DISABLED;
        if (isFetchingBall() || isDigging() || this.getTarget() != null) return DigStartResult.BUSY;
        if (digCooldownLeft > 0) return DigStartResult.COOLDOWN;
        DigSite site = findSafeDigSite(owner);
        if (site == null) return DigStartResult.NO_SAFE_GROUND;

        // Clear idle routines (rest, treats, begging) before starting the dig.
        cancelPassiveLife();
        // STAY keeps the follow goal and catch-up teleport from pulling the dog away; the real
        // mode is saved for restoreAfterDig.
        digPreviousMode = getMode();
        digWasSitting = false;
        digTarget = site.target();
        digApproach = site.approach();
        digStairDirection = site.stairDirection();
        digDepth = 0;
        digPhaseTicks = 0;
        digPhase = DigPhase.SNIFFING;
        setOrderedToSit(false);
        setSleeping(false);
        setMode(BuddyMode.STAY);
        getNavigation().stop();
        setExpression(BuddyExpression.SNIFFING, 0);
        return DigStartResult.STARTED;
    }

    /**
     * Any carried treasure or bone is released to the world, every dig field is reset and the
     * earlier mode is restored. Returns false without side effects when no dig is running.
     */
    public boolean cancelDigging(boolean ownerRequested) {
        if (!isDigging()) return false;
        getNavigation().stop();
        releaseDigTreasureToWorld();
        digPhase = DigPhase.NONE;
        digTarget = null;
        digApproach = null;
        digStairDirection = null;
        digPhaseTicks = 0;
        digDepth = 0;
        clearExpression();
        restoreAfterDig();
        return true;
    }

    /**
     * GUIDE is never resumed after a dig, since the guide target is not kept through one; FOLLOW
     * is used instead, as it is when nothing was saved.
     */
    private void restoreAfterDig() {
        BuddyMode restore = digPreviousMode == null || digPreviousMode == BuddyMode.GUIDE
                ? BuddyMode.FOLLOW : digPreviousMode;
        setMode(restore);
        setOrderedToSit(false);
        digPreviousMode = BuddyMode.FOLLOW;
        digWasSitting = false;
    }

    /**
     * The dig cooldown counts down every tick, even between digs. A running dig is abandoned when
     * the owner is missing, in another dimension, more than 28 blocks away, or when the dog has a
     * combat target.
     */
    private void updateDigSession() {
        if (digCooldownLeft > 0) digCooldownLeft--;
        if (!isDigging()) return;
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()
                || distanceToSqr(owner) > 28.0D * 28.0D || getTarget() != null) {
            cancelDigging(false);
            return;
        }
        if (digTarget == null || digApproach == null) {
            cancelDigging(false);
            return;
        }
        switch (digPhase) {
            case SNIFFING -> {
                setExpression(BuddyExpression.SNIFFING, 0);
                // After 52 ticks of sniffing, navigation to the approach spot starts at speed 1.25
                // and the owner is told where.
                if (++digPhaseTicks >= DIG_SNIFF_TICKS) {
                    digPhase = DigPhase.MOVING;
                    digPhaseTicks = 0;
                    clearExpression();
                    setMode(BuddyMode.STAY);
                    getNavigation().moveTo(digApproach.getX() + 0.5, digApproach.getY(), digApproach.getZ() + 0.5, 1.25);
                    String line = identity.addressOwnerAsMaster ? "It's over here, Master!" : "It's over here!";
                    owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
                    speakGenerated(owner, line);
                }
            }
            case MOVING -> {
                digPhaseTicks++;
                // Arriving within 2 blocks (squared 4) counts as reached; otherwise the path is
                // renewed every 20 ticks. Past 180 ticks the dig is abandoned with a message.
                if (blockPosition().distSqr(digApproach) <= 4.0D) {
                    getNavigation().stop();
                    digPhase = DigPhase.DIGGING;
                    digPhaseTicks = 0;
                    setExpression(BuddyExpression.DIGGING, 0);
                } else if (digPhaseTicks % 20 == 0) {
                    getNavigation().moveTo(digApproach.getX() + 0.5, digApproach.getY(), digApproach.getZ() + 0.5, 1.25);
                }
                if (digPhaseTicks > DIG_MOVE_TIMEOUT_TICKS) {
                    owner.sendSystemMessage(Component.literal(displayName() + ": I can smell it, but I can't reach that spot safely."));
                    cancelDigging(false);
                }
            }
            // Particles every 4 ticks and one block per 24 ticks, so the six blocks take at least
            // 144 ticks. A failed block cancels the whole dig.
            case DIGGING -> {
                setExpression(BuddyExpression.DIGGING, 0);
                digPhaseTicks++;
                if (digPhaseTicks % 4 == 0) spawnDigParticles();
                if (digPhaseTicks >= DIG_TICKS_PER_BLOCK) {
                    digPhaseTicks = 0;
                    if (!digOneBlock(owner)) cancelDigging(false);
                }
            }
            case BONE_PLAY -> {
                // If the bone vanished mid-chew, for example picked up or despawned, the return
                // step is skipped and the dog goes straight to celebrating.
                if (activeChewBone == null || !activeChewBone.isAlive()) {
                    activeChewBone = null;
                    activeDigTreasure = null;
                    digPhase = DigPhase.CELEBRATING;
                    digPhaseTicks = 0;
                    clearExpression();
                    break;
                }
                setExpression(BuddyExpression.CHEWING, 0);
                holdChewBoneAtMouth();
                bonePlayTicksLeft--;
                // A chew sound every 24 ticks: with 120 ticks that is at 96, 72, 48 and 24.
                if (bonePlayTicksLeft > 0 && bonePlayTicksLeft % 24 == 0) playSound(SoundEvents.ITEM_PICKUP, 0.28F, 0.75F + random.nextFloat() * 0.18F);
                // After chewing, the bone becomes the treasure and the dog carries it to the owner
                // like any other reward.
                if (bonePlayTicksLeft <= 0) {
                    activeDigTreasure = activeChewBone;
                    activeChewBone = null;
                    bonePlayTicksLeft = 0;
                    digPhase = DigPhase.RETURNING_LOOT;
                    digPhaseTicks = 0;
                    setExpression(BuddyExpression.EXCITED, 0);
                    wagTail();
                }
            }
            case RETURNING_LOOT -> updateDigTreasureReturn(owner);
            case CELEBRATING -> {
                digPhaseTicks++;
                if (getExpression() != BuddyExpression.TALKING) setExpression(BuddyExpression.EXCITED, 0);
                // Celebration lasts 45 ticks; it keeps EXCITED but does not cut off a TALKING line
                // in progress.
                if (digPhaseTicks >= 45) {
                    digPhase = DigPhase.NONE;
                    digTarget = null;
                    digApproach = null;
                    digStairDirection = null;
                    activeDigTreasure = null;
                    activeChewBone = null;
                    digPhaseTicks = 0;
                    clearExpression();
                    restoreAfterDig();
                }
            }
            default -> {}
        }
    }

    /**
     * The block is checked again at dig time because the world may have changed since site
     * selection; anything not on the safe list stops the dig with a message. removeBlock drops no
     * items. After the sixth block a reward spawns, the 900-tick cooldown starts, and the phase
     * becomes BONE_PLAY or RETURNING_LOOT.
     */
    private boolean digOneBlock(ServerPlayer owner) {
        if (!(level() instanceof ServerLevel sl) || digTarget == null || digStairDirection == null) return false;
        BlockPos pos = digBlockForIndex(digDepth);
        if (pos == null) return false;
        BlockState state = sl.getBlockState(pos);
        if (!isSafeDigBlock(state)) {
            String line = identity.addressOwnerAsMaster
                    ? "I hit something I shouldn't dig through, Master. I'll stop."
                    : "I hit something I shouldn't dig through. I'll stop.";
            owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
            speakGenerated(owner, line);
            return false;
        }
        if (!sl.removeBlock(pos, false)) return false;
        digDepth++;
        spawnDigParticles();
        if (digDepth >= DIG_STAIR_BLOCK_COUNT) {
            Item reward = spawnDigTreasure(sl, owner);
            digCooldownLeft = DIG_COOLDOWN_TICKS;
            digPhase = reward == Items.BONE ? DigPhase.BONE_PLAY : DigPhase.RETURNING_LOOT;
            digPhaseTicks = 0;
            if (reward == Items.BONE) {
                bonePlayTicksLeft = BONE_PLAY_TICKS;
                setExpression(BuddyExpression.CHEWING, 0);
            }
            String line = reward == Items.BONE
                    ? (identity.addressOwnerAsMaster ? "Oh! A bone! Lemme chew this one, Master!" : "Oh! A bone! Lemme chew this one!")
                    : switch (random.nextInt(3)) {
                case 0 -> identity.addressOwnerAsMaster ? "I found something, Master! I'll bring it!" : "I found something! I'll bring it!";
                case 1 -> identity.addressOwnerAsMaster ? "Look, Master! Treasure! I'm bringing it over." : "Look! Treasure! I'm bringing it over.";
                default -> identity.addressOwnerAsMaster ? "Ha! I knew I smelled something, Master!" : "Ha! I knew I smelled something!";
            };
            owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
            speakGenerated(owner, line);
            wagTail();
            spawnSuccessParticles();
        }
        return true;
    }

    /**
     * Staircase layout. For a target at (10,64,10) with stairDirection NORTH, inward is +z, giving
     * (10,64,10), (10,64,11), (10,63,11), (10,64,12), (10,63,12), (10,62,12). Indices outside 0..5
     * give null.
     */
    private BlockPos digBlockForIndex(int index) {
        if (this.digTarget == null || digStairDirection == null || index < 0 || index >= DIG_STAIR_BLOCK_COUNT) return null;
        Direction inward = digStairDirection.getOpposite();
        return switch (index) {
            case 0 -> this.digTarget;
            case 1 -> this.digTarget.relative(inward);
            case 2 -> this.digTarget.relative(inward).below();
            case 3 -> this.digTarget.relative(inward, 2);
            case 4 -> this.digTarget.relative(inward, 2).below();
            case 5 -> this.digTarget.relative(inward, 2).below(2);
            default -> null;
        };
    }

    /**
     * Rolls 0..99: 0-4 emerald (5%), 5-14 gold nugget (10%), 15-29 iron nugget (15%), 30-39 string
     * (10%), and 40-99 bone (60%). The item spawns in the deepest dug block with a maximal pickup
     * delay so only the dog moves it.
     */
    private Item spawnDigTreasure(ServerLevel level, ServerPlayer owner) {
        // 60% bone, otherwise a small treasure.
        Item reward = switch (random.nextInt(100)) {
            case 0,1,2,3,4 -> Items.EMERALD;
            case 5,6,7,8,9,10,11,12,13,14 -> Items.GOLD_NUGGET;
            case 15,16,17,18,19,20,21,22,23,24,25,26,27,28,29 -> Items.IRON_NUGGET;
            case 30,31,32,33,34,35,36,37,38,39 -> Items.STRING;
            default -> Items.BONE;
        };
        BlockPos bottom = digBlockForIndex(DIG_STAIR_BLOCK_COUNT - 1);
        if (bottom == null) bottom = digTarget;
        ItemEntity treasure = new ItemEntity(level, bottom.getX() + 0.5D, bottom.getY() + 0.35D, bottom.getZ() + 0.5D,
                new ItemStack(reward));
        treasure.setPickUpDelay(32767);
        activeDigTreasure = treasure;
        if (reward == Items.BONE) activeChewBone = treasure;
        level.addFreshEntity(treasure);
        return reward;
    }

    private void holdChewBoneAtMouth() {
        if (activeChewBone == null || !activeChewBone.isAlive()) return;
        holdItemAtMouth(activeChewBone);
    }

    /**
     * Same idea as holdFetchBallAtMouth but 0.50 blocks ahead at half height; used for dig
     * treasure, hunt loot and treats.
     */
    private void holdItemAtMouth(ItemEntity item) {
        if (item == null || !item.isAlive()) return;
        Vec3 look = this.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
        if (flatLook.lengthSqr() < 0.0001D) flatLook = new Vec3(0.0D, 0.0D, 1.0D); else flatLook = flatLook.normalize();
        Vec3 mouth = this.position().add(flatLook.scale(0.50D)).add(0.0D, this.getBbHeight() * 0.50D, 0.0D);
        item.setPickUpDelay(32767);
        item.setPos(mouth.x, mouth.y, mouth.z);
        item.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * A vanished treasure skips straight to celebrating. Within 2.2 blocks of the owner it is
     * dropped before them as a collectable item with 3 bond points; otherwise digPhaseTicks serves
     * as an 8-tick repath countdown.
     */
    private void updateDigTreasureReturn(ServerPlayer owner) {
        if (activeDigTreasure == null || !activeDigTreasure.isAlive()) {
            activeDigTreasure = null;
            digPhase = DigPhase.CELEBRATING;
            digPhaseTicks = 0;
            return;
        }
        holdItemAtMouth(activeDigTreasure);
        if (distanceToSqr(owner) <= 2.2D * 2.2D) {
            Vec3 drop = owner.position().add(owner.getLookAngle().scale(0.45D));
            activeDigTreasure.setPickUpDelay(0);
            activeDigTreasure.setPos(drop.x, owner.getY() + 0.25D, drop.z);
            activeDigTreasure.setDeltaMovement(0.0D, 0.08D, 0.0D);
            activeDigTreasure = null;
            activeChewBone = null;
            String line = identity.addressOwnerAsMaster ? "Here you go, Master!" : "Here you go!";
            owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
            speakGenerated(owner, line);
            wagTail();
            identity.addBondPoints(3);
            digPhase = DigPhase.CELEBRATING;
            digPhaseTicks = 0;
            return;
        }
        if (digPhaseTicks-- <= 0) {
            digPhaseTicks = 8;
            getNavigation().moveTo(owner, 1.3);
        }
    }

    /**
     * Prefers the treasure over the chew bone, since during chewing both refer to the same entity.
     */
    private void releaseDigTreasureToWorld() {
        ItemEntity item = activeDigTreasure != null ? activeDigTreasure : activeChewBone;
        if (item != null && item.isAlive()) {
            item.setPickUpDelay(0);
            item.setDeltaMovement(0.0D, 0.06D, 0.0D);
        }
        activeDigTreasure = null;
        activeChewBone = null;
        bonePlayTicksLeft = 0;
    }

    /**
     * digDepth reaches 6 after the last block, so the index is clamped to 5 to keep particles on
     * the deepest dug block.
     */
    private void spawnDigParticles() {
        if (!particlesEnabled || !(level() instanceof ServerLevel sl) || digTarget == null) return;
        int index = Math.min(Math.max(digDepth, 0), DIG_STAIR_BLOCK_COUNT - 1);
        BlockPos pos = digBlockForIndex(index);
        if (pos == null) pos = digTarget;
        sl.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                5, 0.28D, 0.18D, 0.28D, 0.025D);
    }

    /**
     * Searches square rings around the owner from radius 2 to 7, so the site is never within one
     * block of them and nearer rings are tried first. For each column, top heights run from the
     * owner's foot level down to four below, and the four sides are tried in N, S, E, W order. The
     * first site that has both an approach spot and a safe staircase wins.
     */
    private DigSite findSafeDigSite(ServerPlayer owner) {
        BlockPos base = owner.blockPosition();
        for (int radius = 2; radius <= 7; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    for (int dy = 1; dy >= -3; dy--) {
                        BlockPos top = base.offset(dx, dy - 1, dz);
                        for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                            BlockPos approach = findApproachFor(top, direction);
                            if (approach == null) continue;
                            if (!isSafeDigStaircase(top, direction)) continue;
                            return new DigSite(top, approach, direction);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The top needs two air blocks above it, all six planned blocks must be diggable, and each of
     * the three surface columns along the stair needs two air blocks above it. The eight
     * horizontal neighbours of each must be air or natural ground, which keeps the dog from
     * digging next to placed blocks.
     */
    private boolean isSafeDigStaircase(BlockPos top, Direction approachDirection) {
        if (!(level() instanceof ServerLevel level)) return false;
        if (!level.getBlockState(top.above()).isAir() || !level.getBlockState(top.above(2)).isAir()) return false;
        Direction inward = approachDirection.getOpposite();
        BlockPos[] plan = new BlockPos[]{
                top,
                top.relative(inward),
                top.relative(inward).below(),
                top.relative(inward, 2),
                top.relative(inward, 2).below(),
                top.relative(inward, 2).below(2)
        };
        for (BlockPos pos : plan) {
            if (!isSafeDigBlock(level.getBlockState(pos))) return false;
        }
        for (int step = 0; step <= 2; step++) {
            BlockPos surface = top.relative(inward, step);
            if (!level.getBlockState(surface.above()).isAir() || !level.getBlockState(surface.above(2)).isAir()) return false;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockState neighbor = level.getBlockState(surface.offset(dx, 0, dz));
                    if (!neighbor.isAir() && !isNaturalSurfaceNeighbor(neighbor)) return false;
                }
            }
        }
        return true;
    }

    /**
     * The block beside the target on the approach side must be non-air and not lava, water, fire
     * or magma. The two blocks above it must be air so the dog can stand there; that standing spot
     * is returned.
     */
    private BlockPos findApproachFor(BlockPos target, Direction direction) {
        BlockPos support = target.relative(direction);
        BlockPos feet = support.above();
        BlockState supportState = level().getBlockState(support);
        if (supportState.isAir() || supportState.is(Blocks.LAVA) || supportState.is(Blocks.WATER)
                || supportState.is(Blocks.FIRE) || supportState.is(Blocks.MAGMA_BLOCK)) return null;
        if (!level().getBlockState(feet).isAir() || !level().getBlockState(feet.above()).isAir()) return null;
        return feet;
    }

    /**
     * The only blocks the dog ever removes; digOneBlock and isSafeDigStaircase both rely on this
     * list.
     */
    private static boolean isSafeDigBlock(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.MUD)
                || state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.SNOW_BLOCK);
    }

    /**
     * Stone types may border the dig but are never dug themselves.
     */
    private static boolean isNaturalSurfaceNeighbor(BlockState state) {
        return isSafeDigBlock(state)
                || state.is(Blocks.STONE) || state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE) || state.is(Blocks.GRANITE) || state.is(Blocks.DEEPSLATE);
    }

    public void markOwnerInteraction() {
        // Any owner interaction ends quiet-life routines, free roam and hunting immediately.
        cancelPassiveLife();
        // Resets the quiet timer, so free roam restarts only after another FREE_ROAM_DELAY_TICKS
        // of no commands.
        quietOwnerTicks = 0;
        freeRoamActive = false;
        freeRoamMoveCooldown = 0;
        seekingRainShelter = false;
        rainShelterHoldTicks = 0;
        freeRoamStuckTicks = 0;
        freeRoamProgressSample = null;
        // The hunt target is cleared only if the prey is still alive; a dead one is no longer a
        // target anyway.
        if (huntingPrey != null && huntingPrey.isAlive()) setTarget(null);
        huntingPrey = null;
        huntingPreyIsFood = false;
        preyHuntLootWaitTicks = 0;
        playPreyTicksLeft = 0;
        // Navigation is stopped only when nothing else steers it (no fetch, dig or loot) and the
        // mode is FOLLOW, so STAY or GUARD movement is left alone.
        if (!isFetchingBall() && !isDigging() && activeHuntLoot == null && getMode() == BuddyMode.FOLLOW) {
            getNavigation().stop();
        }
    }

    public boolean isFreeRoaming() { return freeRoamActive; }

    /**
     * Strays and dogs whose owner is missing, or in another dimension, never roam. Any busy state,
     * or a combat target other than the hunted prey, resets the quiet counter. After 300 quiet
     * ticks roaming starts and arms the autonomous dig countdown to 80..240 ticks when it was
     * unarmed or longer than 240.
     */
    private void updateFreeRoamBehavior() {
        if (isUnbonded()) {
            quietOwnerTicks = 0;
            freeRoamActive = false;
            return;
        }
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) {
            quietOwnerTicks = 0;
            freeRoamActive = false;
            return;
        }
        boolean busy = isFetchingBall() || isDigging() || activeTreatItem != null || isOrderedToSit() || isSleeping() || isThinking() || getExpression() == BuddyExpression.TALKING
                || getMode() != BuddyMode.FOLLOW || (getTarget() != null && getTarget() != huntingPrey);
        if (busy) {
            quietOwnerTicks = 0;
            freeRoamActive = false;
            return;
        }

        if (!freeRoamActive) {
            quietOwnerTicks++;
            if (quietOwnerTicks < FREE_ROAM_DELAY_TICKS) return;
            freeRoamActive = true;
            freeRoamMoveCooldown = 0;
            getNavigation().stop();
            if (this.autonomousDigCountdown < 0 || this.autonomousDigCountdown > 80 * 3) {
                this.autonomousDigCountdown = 80 + this.random.nextInt(161);
            }
        }

        // If the owner wanders too far away, head back to them before doing anything else.
        if (this.distanceToSqr(owner) > FREE_ROAM_MAX_OWNER_DISTANCE * FREE_ROAM_MAX_OWNER_DISTANCE) {
            // Returning to the owner takes priority over every other roam step, including hunting
            // and sheltering.
            getNavigation().moveTo(owner, 1.2);
            return;
        }
        // Hunting and carrying loot steer navigation themselves, so no roam target is picked
        // meanwhile.
        if (huntingPrey != null || activeHuntLoot != null) return;
        if (seekingRainShelter) return; // Shelter found; updateRainShelterBehavior holds the dog there.

        if (--freeRoamMoveCooldown <= 0) {
            int curiosity = BuddyIdentity.clampLevel(identity.curiosity);
            int playful = BuddyIdentity.clampLevel(identity.playfulness);
            // With curiosity 2 and playfulness 3, the pause is max(50, 115 - 20 - 18) = 77 plus
            // 0..70 ticks; the radius is 7 + 4 + 0..4 = 11..15 blocks around the owner, and the
            // speed is 0.82 + 0.135 = 0.955.
            freeRoamMoveCooldown = Math.max(50, 115 - curiosity * 10 - playful * 6) + random.nextInt(71);
            int radius = 7 + curiosity * 2 + random.nextInt(5);
            BlockPos candidate = owner.blockPosition().offset(random.nextInt(radius * 2 + 1) - radius, random.nextInt(3) - 1, random.nextInt(radius * 2 + 1) - radius);
            // The random point is shifted to the nearest standable spot within 4 blocks; if none
            // exists the dog just waits for the next pick.
            BlockPos safe = findSafePosition(candidate, 4);
            if (safe != null) {
                double roamSpeed = 0.82 + playful * 0.045;
                getNavigation().moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, roamSpeed);
            }
        }
    }

    /**
     * Runs only while free roaming with digging enabled; leaving free roam disarms the countdown.
     * Retries come after 100 ticks on COOLDOWN or a missing owner, 200 after any other refusal,
     * and 120..280 after a successful start.
     */
    private void updateAutonomousDigging() {
        if (isUnbonded() || !identity.diggingEnabled || !freeRoamActive) {
            if (!freeRoamActive) this.autonomousDigCountdown = -1;
            return;
        }
        if (isDigging() || isFetchingBall() || huntingPrey != null || activeHuntLoot != null) return;
        if (this.autonomousDigCountdown < 0) {
            this.autonomousDigCountdown = 80 + this.random.nextInt(161);
        }
        if (this.autonomousDigCountdown > 0) {
            this.autonomousDigCountdown--;
            return;
        }
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) {
            this.autonomousDigCountdown = 100;
            return;
        }

        DigStartResult result = requestDig(owner);
        if (result == DigStartResult.STARTED) {
            playHappyBark();
            String line = switch (random.nextInt(3)) {
                case 0 -> "Wait... I smell something.";
                case 1 -> "Hang on. What's that smell?";
                default -> "Ooh... something's under here.";
            };
            // The spoken line is optional: 55% chance, and only when the shared ambient speech
            // cooldown allows it, which it then resets to 500..900 ticks.
            if (ambientSpeechCooldown <= 0 && random.nextDouble() < 0.55D) {
                owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
                speakGenerated(owner, line);
                ambientSpeechCooldown = 500 + random.nextInt(401);
            }
            this.autonomousDigCountdown = 120 + random.nextInt(161);
        } else if (result == DigStartResult.COOLDOWN) {
            this.autonomousDigCountdown = 100;
        } else {
            this.autonomousDigCountdown = 200;
        }
    }

    /**
     * Small-prey instinct. While free roaming the dog may go after a nearby small
     * animal (chicken/rabbit/armadillo/frog). Chickens and rabbits are attacked and
     * the best drop they leave is carried back to the owner; armadillos and frogs
     * are only followed for a few seconds and never harmed.
     */
    private void updateSmallPreyInstinct() {
        // Every prey step is skipped while the owner is missing or in another dimension; the hunt
        // state is left as it is until they come back.
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) return;

        // --- Holding a catch: carry it home, then drop it at the owner's feet ---
        if (activeHuntLoot != null) {
            if (!activeHuntLoot.isAlive()) {
                activeHuntLoot = null;
            } else {
                holdItemAtMouth(activeHuntLoot);
                // Loot is handed over once within 2.2 blocks of the owner, the same drop as dig
                // treasure, otherwise the dog repaths every 8 ticks.
                if (distanceToSqr(owner) <= 2.2D * 2.2D) {
                    Vec3 drop = owner.position().add(owner.getLookAngle().scale(0.45D));
                    activeHuntLoot.setPickUpDelay(0);
                    activeHuntLoot.setPos(drop.x, owner.getY() + 0.25D, drop.z);
                    activeHuntLoot.setDeltaMovement(0.0D, 0.08D, 0.0D);
                    activeHuntLoot = null;
                    wagTail();
                } else if (--huntLootRecalcCooldown <= 0) {
                    huntLootRecalcCooldown = 8;
                    getNavigation().moveTo(owner, 1.3);
                }
            }
            return;
        }

        // --- Currently hunting a specific animal ---
        if (huntingPrey != null) {
            if (huntingPrey.isAlive()) {
                lastPreyHuntPos = huntingPrey.position();
                // Chasing past the 28-block free-roam limit gives up the hunt at once.
                if (distanceToSqr(owner) > FREE_ROAM_MAX_OWNER_DISTANCE * FREE_ROAM_MAX_OWNER_DISTANCE) {
                    setTarget(null);
                    huntingPrey = null;
                    huntingPreyIsFood = false;
                    return;
                }
                if (huntingPreyIsFood) {
                    // Food prey: keep it as the attack target so the melee goal goes after it.
                    if (getTarget() != huntingPrey) setTarget(huntingPrey);
                } else {
                    // Play prey is never attacked: follow it for a while, then lose interest.
                    setTarget(null);
                    // playPreyTicksLeft and huntLootRecalcCooldown both count down here, so
                    // following lasts the set time and repaths every 8 ticks.
                    if (--playPreyTicksLeft <= 0) {
                        huntingPrey = null;
                        getNavigation().stop();
                    } else if (--huntLootRecalcCooldown <= 0) {
                        huntLootRecalcCooldown = 8;
                        getNavigation().moveTo(huntingPrey, 1.2);
                    }
                }
                return;
            }
            // The prey is gone. For food prey, wait a moment for its drops, then pick
            // the best one near where it was last seen and carry it home.
            setTarget(null);
            if (!huntingPreyIsFood) {
                huntingPrey = null;
                huntingPreyIsFood = false;
                lastPreyHuntPos = null;
                return;
            }
            // Waits 12 ticks after the kill so the drops have spawned before the search.
            if (preyHuntLootWaitTicks++ < 12) return;
            Vec3 center = lastPreyHuntPos != null ? lastPreyHuntPos : this.position();
            // Searches a box 6 blocks wide and 4 high around the last seen prey position, falling
            // back to the dog's own position.
            AABB dropsBox = new AABB(center.x - 3.0D, center.y - 2.0D, center.z - 3.0D, center.x + 3.0D, center.y + 2.0D, center.z + 3.0D);
            List<ItemEntity> drops = level().getEntitiesOfClass(ItemEntity.class, dropsBox,
                    drop -> drop.isAlive() && huntDropPriority(drop) < 99);
            ItemEntity chosen = null;
            int bestPriority = 99;
            // Lowest priority wins, meat before feathers or hides; among equals the first one
            // returned by the search is kept. If nothing qualifies, the hunt simply ends.
            for (ItemEntity drop : drops) {
                int priority = huntDropPriority(drop);
                if (priority < bestPriority) {
                    bestPriority = priority;
                    chosen = drop;
                }
            }
            if (chosen != null) {
                activeHuntLoot = chosen;
                activeHuntLoot.setPickUpDelay(32767);
                huntLootRecalcCooldown = 0; // head straight home next tick
                wagTail();
            }
            huntingPrey = null;
            huntingPreyIsFood = false;
            preyHuntLootWaitTicks = 0;
            lastPreyHuntPos = null;
            return;
        }
        // New prey is only sought while free roaming in FOLLOW mode, not sitting, sleeping,
        // fetching, digging, or fighting anything.
        if (!freeRoamActive || isFetchingBall() || isDigging() || isOrderedToSit() || isSleeping() || getMode() != BuddyMode.FOLLOW || getTarget() != null) {
            return;
        }
        // Scan for small prey every half second, not every tick, to keep cost low.
        if (tickCount % 10 != 0) return;
        // Adult small prey within 12 blocks; the nearest is chosen by squared distance.
        AABB box = this.getBoundingBox().inflate(12.0D);
        List<Animal> prey = level().getEntitiesOfClass(Animal.class, box,
                animal -> animal.isAlive() && !animal.isBaby() && isSmallPrey(animal));
        if (prey.isEmpty()) return;
        Animal nearest = prey.get(0);
        double nearestDist = distanceToSqr(nearest);
        for (Animal candidate : prey) {
            double d = distanceToSqr(candidate);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = candidate;
            }
        }
        huntingPrey = nearest;
        huntingPreyIsFood = isFoodPrey(nearest);
        lastPreyHuntPos = nearest.position();
        preyHuntLootWaitTicks = 0;
        playPreyTicksLeft = 120 + random.nextInt(81); // 6-10 s of watching play prey
        huntLootRecalcCooldown = 0;
        // Food prey becomes the attack target so the melee goal kills it; play prey is only walked
        // toward.
        if (huntingPreyIsFood) {
            setTarget(nearest);
        } else {
            getNavigation().moveTo(nearest, 1.20);
        }
        wagTail();
    }

    /**
     * Matches on the registry path only, so the namespace of the entity type does not affect the
     * result.
     */
    private static boolean isSmallPrey(Animal animal) {
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath();
        return switch (id) {
            case "chicken", "rabbit", "armadillo", "frog" -> true;
            default -> false;
        };
    }

    /**
     * Chickens and rabbits are hunted for food; other small prey is only played with.
     */
    private static boolean isFoodPrey(Animal animal) {
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath();
        return "chicken".equals(id) || "rabbit".equals(id);
    }

    /**
     * 0 for meat, 1 for other useful drops, and 99 marks items the dog ignores; the filter and the
     * picker both use this scale.
     */
    private static int huntDropPriority(ItemEntity item) {
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath();
        return switch (id) {
            case "chicken", "cooked_chicken", "rabbit", "cooked_rabbit" -> 0;
            case "rabbit_foot", "rabbit_hide", "feather", "armadillo_scute" -> 1;
            default -> 99;
        };
    }

    /**
     * A treat in progress is served first: within 1.6 blocks a bone starts 100..160 ticks of
     * chewing, and food is eaten at once, healing by foodHealAmount and adding 2 bond points.
     * After chewing, one bone is used up and any rest of the stack becomes collectable again.
     * Otherwise the ground is scanned every 10 ticks for bones or meat within 6 blocks, skipping
     * items held by other sessions.
     */
    private void updateTreatAndFoodBehavior() {
        if (isUnbonded()) return;
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) return;

        if (activeTreatItem != null) {
            if (!activeTreatItem.isAlive()) {
                activeTreatItem = null;
                treatPhase = TreatPhase.NONE;
                treatTicksLeft = 0;
                if (getExpression() == BuddyExpression.CHEWING) clearExpression();
                return;
            }
            if (treatPhase == TreatPhase.APPROACH) {
                if (distanceToSqr(activeTreatItem) <= 1.6D * 1.6D) {
                    ItemStack stack = activeTreatItem.getItem();
                    if (stack.is(Items.BONE)) {
                        activeTreatItem.setPickUpDelay(32767);
                        treatPhase = TreatPhase.CHEW_BONE;
                        treatTicksLeft = 100 + random.nextInt(61);
                        setExpression(BuddyExpression.CHEWING, 0);
                        getNavigation().stop();
                        wagTail();
                    } else if (isFood(stack)) {
                        this.heal(foodHealAmount(stack));
                        // Only one item from the stack is eaten; a larger stack stays on the
                        // ground.
                        stack.shrink(1);
                        if (stack.isEmpty()) activeTreatItem.discard();
                        playSound(SoundEvents.ITEM_PICKUP, 0.7F, 1.05F + random.nextFloat() * 0.12F);
                        spawnHeartParticles();
                        wagTail();
                        identity.addBondPoints(2);
                        setExpression(BuddyExpression.EXCITED, 35);
                        activeTreatItem = null;
                        treatPhase = TreatPhase.NONE;
                    }
                } else {
                    getNavigation().moveTo(activeTreatItem, 1.15);
                }
                return;
            }
            if (treatPhase == TreatPhase.CHEW_BONE) {
                holdItemAtMouth(activeTreatItem);
                if (--treatTicksLeft > 0) {
                    if (treatTicksLeft % 28 == 0) wagTail();
                    return;
                }
                ItemStack stack = activeTreatItem.getItem();
                stack.shrink(1);
                if (stack.isEmpty()) activeTreatItem.discard(); else activeTreatItem.setPickUpDelay(0);
                activeTreatItem = null;
                treatPhase = TreatPhase.NONE;
                treatTicksLeft = 0;
                clearExpression();
                spawnHeartParticles();
                wagTail();
                identity.addBondPoints(2);
                return;
            }
        }

        if (treatScanCooldown > 0) {
            treatScanCooldown--;
            return;
        }
        treatScanCooldown = 10;
        if (isFetchingBall() || isDigging() || isSleeping() || isOrderedToSit() || activeHuntLoot != null || huntingPrey != null || this.getTarget() != null) return;
        AABB box = this.getBoundingBox().inflate(6.0D);
        List<ItemEntity> candidates = level().getEntitiesOfClass(ItemEntity.class, box,
                drop -> drop.isAlive()
                        && drop != activeFetchBall
                        && drop != activeDigTreasure
                        && drop != activeChewBone
                        && drop != activeHuntLoot
                        && (drop.getItem().is(Items.BONE) || isFood(drop.getItem())));
        if (candidates.isEmpty()) return;
        ItemEntity nearest = candidates.get(0);
        double nearestDist = distanceToSqr(nearest);
        for (ItemEntity candidate : candidates) {
            double d = distanceToSqr(candidate);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = candidate;
            }
        }
        activeTreatItem = nearest;
        treatPhase = TreatPhase.APPROACH;
        // Chasing a treat ends free roam and any sit order, so the treat session owns navigation.
        freeRoamActive = false;
        setOrderedToSit(false);
        getNavigation().moveTo(nearest, 1.15);
    }

    /**
     * Cooked red meats heal 6, cooked chicken or rabbit 5, raw red meats 4, raw chicken or rabbit
     * 3, and anything else isFood accepts, such as rotten flesh, heals 2.
     */
    private static float foodHealAmount(ItemStack stack) {
        var item = stack.getItem();
        if (item == Items.COOKED_BEEF || item == Items.COOKED_PORKCHOP || item == Items.COOKED_MUTTON) return 6.0F;
        if (item == Items.COOKED_CHICKEN || item == Items.COOKED_RABBIT) return 5.0F;
        if (item == Items.BEEF || item == Items.PORKCHOP || item == Items.MUTTON) return 4.0F;
        if (item == Items.CHICKEN || item == Items.RABBIT) return 3.0F;
        return 2.0F;
    }

    /**
     * Checked every 10 ticks within 8 blocks. BEGGING is set for 18 ticks and renewed every 10, so
     * it lasts exactly while a bone or meat stays in either hand. The wag cooldown is 50 - 7 per
     * playfulness level, at least 18; playfulness 3 gives 29.
     */
    private void updateHeldFoodInterest() {
        if (isUnbonded() || tickCount % 10 != 0 || isFetchingBall() || isDigging() || activeTreatItem != null || activeHuntLoot != null || this.getTarget() != null || isSleeping()) return;
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level() || distanceToSqr(owner) > 8.0D * 8.0D) return;
        ItemStack main = owner.getMainHandItem();
        ItemStack off = owner.getOffhandItem();
        boolean treatVisible = main.is(Items.BONE) || off.is(Items.BONE) || isFood(main) || isFood(off);
        if (!treatVisible) {
            if (getExpression() == BuddyExpression.BEGGING) clearExpression();
            return;
        }
        this.getLookControl().setLookAt(owner);
        this.getNavigation().stop();
        setExpression(BuddyExpression.BEGGING, 18);
        if (passiveWagCooldown <= 0) {
            wagTail();
            passiveWagCooldown = Math.max(18, 50 - BuddyIdentity.clampLevel(identity.playfulness) * 7);
        }
    }

    /**
     * A running yawn or scratch, then a running nap, takes precedence. New routines only start
     * while free roaming and idle: the first after 160..400 ticks, later ones after 300..900.
     * Choices 0-1 yawn for 44 ticks (40%), 2-3 scratch for 70 ticks (40%), and 4 naps for 100..260
     * ticks (20%).
     */
    private void updateIdleLifeBehavior() {
        if (idleLifeTicksLeft > 0) {
            idleLifeTicksLeft--;
            if (idleLifeExpression == BuddyExpression.YAWNING || idleLifeExpression == BuddyExpression.SCRATCHING) {
                setExpression(idleLifeExpression, 8);
            }
            if (idleLifeTicksLeft <= 0) {
                if (idleLifeExpression == BuddyExpression.YAWNING || idleLifeExpression == BuddyExpression.SCRATCHING) clearExpression();
                idleLifeExpression = BuddyExpression.NORMAL;
                idleLifeCountdown = 300 + random.nextInt(601);
            }
            return;
        }
        if (voluntaryRestTicksLeft > 0) {
            voluntaryRestTicksLeft--;
            setSleeping(true);
            getNavigation().stop();
            if (voluntaryRestTicksLeft <= 0) {
                setSleeping(false);
                idleLifeCountdown = 300 + random.nextInt(601);
            }
            return;
        }
        if (!freeRoamActive || isFetchingBall() || isDigging() || activeTreatItem != null || activeHuntLoot != null || huntingPrey != null || this.getTarget() != null || getExpression() == BuddyExpression.BEGGING || isThinking() || getExpression() == BuddyExpression.TALKING || isOrderedToSit()) {
            if (!freeRoamActive) idleLifeCountdown = -1;
            return;
        }
        if (idleLifeCountdown < 0) idleLifeCountdown = 160 + random.nextInt(241);
        if (idleLifeCountdown-- > 0) return;
        int choice = random.nextInt(5);
        if (choice <= 1) {
            idleLifeExpression = BuddyExpression.YAWNING;
            idleLifeTicksLeft = 44;
            getNavigation().stop();
        } else if (choice <= 3) {
            idleLifeExpression = BuddyExpression.SCRATCHING;
            idleLifeTicksLeft = 70;
            getNavigation().stop();
        } else {
            voluntaryRestTicksLeft = 100 + random.nextInt(161);
            setSleeping(true);
            getNavigation().stop();
        }
    }

    /**
     * Once a second: 10% while roaming, 18% within 8 blocks of the owner, otherwise 4%, plus 2%
     * per bond level. Bond level 3 near the owner gives 24%. A wag then blocks the next for
     * 80..180 ticks.
     */
    private void updatePassiveTailLife() {
        if (passiveWagCooldown > 0) passiveWagCooldown--;
        if (isUnbonded() || isSleeping() || passiveWagCooldown > 0 || tickCount % 20 != 0) return;
        LivingEntity owner = getOwner();
        if (owner == null || owner.level() != level()) return;
        double bondBonus = identity.bondLevel() * 0.02D;
        double chance = (freeRoamActive ? 0.10D : distanceToSqr(owner) < 8.0D * 8.0D ? 0.18D : 0.04D) + bondBonus;
        if (random.nextDouble() < chance) {
            wagTail();
            passiveWagCooldown = 80 + random.nextInt(101);
        }
    }

    /**
     * Checked once a second while the cooldown counts every tick. The start of rain shakes the
     * coat. Thunder reacts on its onset or when the cooldown has lapsed, waking the dog; bravery
     * 0-1 stays close and whines, 3 and up barks, and the middle level just looks around.
     */
    private void updateWeatherLife() {
        if (weatherReactionCooldown > 0) weatherReactionCooldown--;
        if (isUnbonded() || tickCount % 20 != 0) return;
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) return;
        boolean raining = level().isRaining();
        boolean thundering = level().isThundering();
        if (raining && !weatherWasRaining && weatherReactionCooldown <= 0) {
            shakeAnimationState.start(tickCount);
            if (soundsEnabled) playSound(SoundEvents.WOLF_SHAKE, 0.55F, 1.05F);
            weatherReactionCooldown = 240;
        }
        if (thundering && (!weatherWasThundering || weatherReactionCooldown <= 0)) {
            nightSleepActive = false;
            setSleeping(false);
            int bravery = BuddyIdentity.clampLevel(identity.bravery);
            String line;
            if (bravery <= 1) {
                // Timid dogs stay close to the owner during thunder.
                setExpression(BuddyExpression.SAD, 100);
                if (distanceToSqr(owner) > 2.5D * 2.5D) getNavigation().moveTo(owner, 1.25);
                playWhine();
                line = identity.addressOwnerAsMaster ? "That thunder's loud, Master... I'm staying close." : "That thunder's loud... I'm staying close.";
            } else if (bravery >= 3) {
                setExpression(BuddyExpression.CURIOUS, 80);
                playAlertBark();
                line = identity.addressOwnerAsMaster ? "Big thunder! Don't worry, Master, I'm watching." : "Big thunder! Don't worry, I'm watching.";
            } else {
                setExpression(BuddyExpression.CURIOUS, 60);
                line = "Whoa... that was loud.";
            }
            // The line is only sent when the weather cooldown had lapsed before this reaction and
            // no ambient speech is pending; the cooldown is set to 600 just after.
            if (weatherReactionCooldown <= 0 && ambientSpeechCooldown <= 0) {
                owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
                speakGenerated(owner, line);
                ambientSpeechCooldown = 700 + random.nextInt(401);
            }
            weatherReactionCooldown = 600;
        }
        weatherWasRaining = raining;
        weatherWasThundering = thundering;
    }

    /**
     * Night is clock time 13800..22200 of the 24000-tick overworld day. Leaving night or becoming
     * busy ends the sleep, while the owner being more than 10 blocks away only resets the
     * wind-down.
     */
    private void updateNightSleepRoutine() {
        if (isUnbonded()) return;
        LivingEntity owner = getOwner();
        if (owner == null || owner.level() != level()) {
            nightSleepActive = false;
            nightSleepPrepTicks = 0;
            return;
        }
        long dayTime = level().getOverworldClockTime() % 24000L;
        boolean night = dayTime >= 13800L && dayTime < 22200L;
        boolean busy = isFetchingBall() || isDigging() || activeTreatItem != null || activeHuntLoot != null
                || huntingPrey != null || getTarget() != null || isThinking()
                || getExpression() == BuddyExpression.TALKING || getMode() == BuddyMode.GUIDE || isOrderedToSit();
        if (!night || busy || distanceToSqr(owner) > 10.0D * 10.0D) {
            if (!night || busy) nightSleepActive = false;
            nightSleepPrepTicks = 0;
            return;
        }
        if (nightSleepActive) {
            getNavigation().stop();
            setSleeping(true);
            return;
        }
        // Wind-down only begins while free roaming or in a mode other than FOLLOW, so a dog
        // trotting after its owner does not settle down.
        if (!freeRoamActive && getMode() == BuddyMode.FOLLOW && !isOrderedToSit()) return;
        // Settles down for the night after a short wind-down; closer bonds settle sooner.
        if (++nightSleepPrepTicks >= Math.max(120, 240 - identity.bondLevel() * 20)) {
            nightSleepActive = true;
            freeRoamActive = false;
            getNavigation().stop();
            setSleeping(true);
        }
    }

    /**
     * Scans every 40 ticks while free roaming and idle for a Buddy ball within 12 blocks. The
     * chance to chase the nearest is 0.45 + 0.1 per playfulness level; playfulness 3 gives 0.75.
     * startFetch still checks ownership and may refuse.
     */
    private void updateAutonomousBallPlay() {
        if (autonomousBallScanCooldown > 0) {
            autonomousBallScanCooldown--;
            return;
        }
        autonomousBallScanCooldown = 40;
        if (!freeRoamActive || isFetchingBall() || isDigging() || activeTreatItem != null || huntingPrey != null
                || activeHuntLoot != null || isSleeping() || getTarget() != null) return;
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) return;
        List<ItemEntity> balls = level().getEntitiesOfClass(ItemEntity.class, this.getBoundingBox().inflate(12.0D),
                ball -> ball.isAlive() && ball.getItem().getItem() == ModItems.BUDDY_BALL);
        if (balls.isEmpty()) return;
        ItemEntity nearest = balls.get(0);
        double nearestDist = distanceToSqr(nearest);
        for (ItemEntity candidate : balls) {
            double d = distanceToSqr(candidate);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = candidate;
            }
        }
        if (random.nextDouble() < 0.45D + identity.playfulness * 0.1D) startFetch(nearest, owner);
    }

    private void updateReturnGreeting() {
        if (isUnbonded()) return;
        if (!(getOwner() instanceof ServerPlayer owner) || owner.level() != level()) return;
        double distSq = distanceToSqr(owner);
        // More than 12 blocks apart for 200 ticks marks the owner as away; the counter is capped
        // at 2400 to stay bounded.
        if (distSq > 12.0D * 12.0D) {
            ownerAwayTicks = Math.min(ownerAwayTicks + 1, 2400);
            if (ownerAwayTicks >= 200) ownerWasAway = true;
            return;
        }
        // The greeting fires once, when an away owner comes within 5 blocks; between 5 and 12
        // blocks the away flag is kept.
        if (!ownerWasAway || distSq > 5.0D * 5.0D) return;
        ownerWasAway = false;
        ownerAwayTicks = 0;
        wagTail();
        setExpression(BuddyExpression.EXCITED, 45);
        spawnHeartParticles();
        // Speech chance is 0.22 + 0.06 per bond level, gated by the shared ambient speech
        // cooldown; the wag and hearts happen regardless.
        if (ambientSpeechCooldown <= 0 && random.nextDouble() < 0.22D + identity.bondLevel() * 0.06D) {
            String line = switch (random.nextInt(4)) {
                case 0 -> identity.addressOwnerAsMaster ? "There you are, Master!" : "There you are!";
                case 1 -> "Hey! I was looking for you.";
                case 2 -> identity.addressOwnerAsMaster ? "I'm back, Master!" : "I'm back!";
                default -> "Found you!";
            };
            owner.sendSystemMessage(Component.literal(displayName() + ": " + line));
            speakGenerated(owner, line);
            ambientSpeechCooldown = 700 + random.nextInt(501);
        }
    }

    /**
     * Runs only while free roaming in rain with nothing else active. Under cover the dog stops and
     * holds for 140..300 ticks; without cover it searches every 30 ticks for the nearest covered
     * standable spot within 14 blocks. Setting seekingRainShelter makes updateFreeRoamBehavior
     * stop picking wander targets.
     */
    private void updateRainShelterBehavior() {
        if (rainShelterSearchCooldown > 0) rainShelterSearchCooldown--;
        if (rainShelterHoldTicks > 0) rainShelterHoldTicks--;
        if (isUnbonded() || !freeRoamActive || !level().isRaining() || isFetchingBall() || isDigging()
                || huntingPrey != null || activeHuntLoot != null || activeTreatItem != null || getTarget() != null) {
            seekingRainShelter = false;
            rainShelterHoldTicks = 0;
            return;
        }
        if (hasOverheadCover(blockPosition())) {
            // Already under cover: stay put for a while.
            seekingRainShelter = true;
            if (rainShelterHoldTicks <= 0) rainShelterHoldTicks = 140 + random.nextInt(161);
            getNavigation().stop();
            return;
        }
        if (rainShelterHoldTicks > 0 || rainShelterSearchCooldown > 0) return;
        rainShelterSearchCooldown = 30;
        BlockPos shelter = findNearbyShelter(blockPosition(), 14);
        if (shelter != null) {
            seekingRainShelter = true;
            getNavigation().stop();
            getNavigation().moveTo(shelter.getX() + 0.5, shelter.getY(), shelter.getZ() + 0.5, 1.15);
        } else {
            seekingRainShelter = false;
        }
    }

    /**
     * Any solid or otherwise non-air, non-fluid block between 2 and 5 blocks above counts as
     * cover.
     */
    private boolean hasOverheadCover(BlockPos pos) {
        for (int dy = 2; dy <= 5; dy++) {
            BlockState overhead = level().getBlockState(pos.above(dy));
            if (!overhead.isAir() && !overhead.is(Blocks.WATER) && !overhead.is(Blocks.LAVA)) return true;
        }
        return false;
    }

    /**
     * Skips spots within 3 blocks Manhattan distance of the origin and keeps the covered standable
     * spot closest by squared distance.
     */
    private BlockPos findNearbyShelter(BlockPos origin, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) + Math.abs(dz) < 3) continue;
                BlockPos safe = findSafePosition(origin.offset(dx, 0, dz), 2);
                if (safe == null || !hasOverheadCover(safe)) continue;
                double d = safe.distSqr(origin);
                if (d < bestDist) {
                    bestDist = d;
                    best = safe;
                }
            }
        }
        return best;
    }

    /**
     * Samples position every 20 ticks while a free-roam path is active. Moving less than 0.12
     * blocks (squared 0.0144) adds 20 stuck ticks, and at 80, four stalled samples, the dog picks
     * a new spot within 6 blocks of the owner. Recovery then waits at least 100 ticks before it
     * can fire again.
     */
    private void updateFreeRoamStuckRecovery() {
        if (freeRoamRecoveryCooldown > 0) freeRoamRecoveryCooldown--;
        if (!freeRoamActive || !getNavigation().isInProgress() || isFetchingBall() || isDigging()
                || huntingPrey != null || activeHuntLoot != null || seekingRainShelter) {
            freeRoamProgressSample = null;
            freeRoamStuckTicks = 0;
            return;
        }
        if (tickCount % 20 != 0) return;
        Vec3 now = this.position();
        // Barely moved in the last second while a path is active: count it as stuck time.
        if (freeRoamProgressSample != null && now.distanceToSqr(freeRoamProgressSample) < 0.0144D) {
            freeRoamStuckTicks += 20;
        } else {
            freeRoamStuckTicks = 0;
        }
        freeRoamProgressSample = now;
        if (freeRoamStuckTicks < 80 || freeRoamRecoveryCooldown > 0) return;
        freeRoamStuckTicks = 0;
        freeRoamRecoveryCooldown = 100;
        getNavigation().stop();
        LivingEntity owner = getOwner();
        BlockPos center = owner != null && owner.level() == level() ? owner.blockPosition() : blockPosition();
        BlockPos candidate = center.offset(random.nextInt(13) - 6, 0, random.nextInt(13) - 6);
        BlockPos safe = findSafePosition(candidate, 4);
        if (safe != null) getNavigation().moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, 1.0);
    }

    private int passiveWagCooldown;
    private int weatherReactionCooldown;
    private boolean weatherWasRaining;
    private boolean weatherWasThundering;
    private int nightSleepPrepTicks;
    private boolean nightSleepActive;
    private int autonomousBallScanCooldown;
    /**
     * Shared by autonomous digging, weather and return greetings, so those unprompted lines do not
     * pile up.
     */
    private int ambientSpeechCooldown;
    private int rainShelterSearchCooldown;
    private int rainShelterHoldTicks;
    private boolean seekingRainShelter;
    private int ownerAwayTicks;
    private boolean ownerWasAway;
    private Vec3 freeRoamProgressSample;
    private int freeRoamStuckTicks;
    private int freeRoamRecoveryCooldown;

    /**
     * Counts corrections made by enforceRuntimeStateSanity; shown in debugRuntimeState and the
     * warning log.
     */
    private int runtimeSanityCorrections;

    private static final int AFFECTION_COOLDOWN_TICKS = 200;
    private static final double AFFECTION_CHANCE = 0.35;
    /**
     * Picked at random by maybeShowAffection when the affection chance hits.
     */
    private static final String[] AFFECTION_LINES = {"Hey!", "Good to see you too.", "Yeah, yeah. I like you too."};
    private int affectionCooldown;

    /**
     * A treat in progress is made collectable again. Idle expressions are cleared, but CHEWING
     * only when it came from a treat, so bone play during a dig keeps its expression.
     */
    private void cancelPassiveLife() {
        boolean wasTreatChewing = treatPhase == TreatPhase.CHEW_BONE;
        if (activeTreatItem != null && activeTreatItem.isAlive()) activeTreatItem.setPickUpDelay(0);
        activeTreatItem = null;
        treatPhase = TreatPhase.NONE;
        treatTicksLeft = 0;
        idleLifeTicksLeft = 0;
        idleLifeExpression = BuddyExpression.NORMAL;
        voluntaryRestTicksLeft = 0;
        nightSleepPrepTicks = 0;
        nightSleepActive = false;
        if (getExpression() == BuddyExpression.YAWNING
                || getExpression() == BuddyExpression.SCRATCHING
                || getExpression() == BuddyExpression.BEGGING
                || (wasTreatChewing && getExpression() == BuddyExpression.CHEWING)) {
            clearExpression();
        }
        if (isSleeping()) setSleeping(false);
    }

    /**
     * Every 10 ticks in plain following, a dog closer than 1.45 blocks walks to a spot 2.15 blocks
     * behind the owner's view and 0.45 to the side. The side comes from the entity id's parity, so
     * the dog does not flip sides between calls.
     */
    private void maintainOwnerPersonalSpace() {
        if (isUnbonded() || isFetchingBall() || isDigging() || isOrderedToSit()
                || isSleeping() || freeRoamActive || getMode() != BuddyMode.FOLLOW || getTarget() != null) return;
        LivingEntity owner = getOwner();
        if (owner == null || owner.level() != level() || this.distanceToSqr(owner) >= PERSONAL_SPACE_MIN_DISTANCE_SQ) return;

        Vec3 look = owner.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
        if (flatLook.lengthSqr() < 0.0001D) {
            flatLook = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            flatLook = flatLook.normalize();
        }
        // A stable side offset keeps the dog from jittering across the owner's centerline.
        Vec3 sideways = new Vec3(-flatLook.z, 0.0D, flatLook.x).scale((this.getId() % 2 == 0) ? 0.45D : -0.45D);
        Vec3 target = owner.position().subtract(flatLook.scale(PERMANENT_FOLLOW_DISTANCE)).add(sideways);
        getNavigation().moveTo(target.x, target.y, target.z, 0.90D);
    }

    /**
     * Skips the quiet wait by marking the delay as already served and turning free roam on
     * directly; the dig countdown is armed on the next updateAutonomousDigging.
     */
    public void requestFreeRoam() {
        cancelPassiveLife();
        cancelDigging(false);
        setOrderedToSit(false);
        setMode(BuddyMode.FOLLOW);
        getNavigation().stop();
        quietOwnerTicks = FREE_ROAM_DELAY_TICKS;
        freeRoamActive = true;
        freeRoamMoveCooldown = 0;
        seekingRainShelter = false;
        rainShelterHoldTicks = 0;
        wagTail();
    }

    /**
     * Sitting cancels a dig, but standing up leaves a running dig alone; either way free roam and
     * idle routines end.
     */
    public void requestSit(boolean sit) {
        cancelPassiveLife();
        freeRoamActive = false;
        quietOwnerTicks = 0;
        if (sit) cancelDigging(false);
        setOrderedToSit(sit);
        if (sit) getNavigation().stop();
    }

    /**
     * Tricks lock movement through trickLockTicks; max keeps a longer lock already running instead
     * of shortening it.
     */
    public void requestBarkTrick() {
        markOwnerInteraction();
        setOrderedToSit(false);
        getNavigation().stop();
        setTarget(null);
        setExpression(BuddyExpression.BARKING, 20);
        trickLockTicks = Math.max(trickLockTicks, 16);
        playHappyBark();
        wagTail();
    }

    /**
     * The owner-interaction reset and stop happen even in mid-air, but the jump itself needs
     * ground. Upward speed is at least 0.48 and horizontal speed drops to a quarter.
     */
    public boolean requestJumpTrick() {
        markOwnerInteraction();
        setOrderedToSit(false);
        getNavigation().stop();
        setTarget(null);
        if (!onGround()) return false;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * 0.25D, Math.max(0.48D, v.y), v.z * 0.25D);
        setExpression(BuddyExpression.JUMPING, 20);
        trickLockTicks = Math.max(trickLockTicks, 18);
        wagTail();
        return true;
    }

    /**
     * Unlike the bark and jump, the roll cancels a dig and sets a fixed 42-tick lock.
     */
    public void requestRollOverTrick() {
        markOwnerInteraction();
        cancelDigging(false);
        setOrderedToSit(false);
        getNavigation().stop();
        setTarget(null);
        setExpression(BuddyExpression.ROLLING, 42);
        trickLockTicks = 42;
        wagTail();
    }

    /**
     * Only entering STAY cancels a dig; leaving it sets FOLLOW without touching one.
     */
    @Override
    public void requestStay(boolean stay) {
        cancelPassiveLife();
        freeRoamActive = false;
        quietOwnerTicks = 0;
        if (stay) cancelDigging(false);
        setMode(stay ? BuddyMode.STAY : BuddyMode.FOLLOW);
        if (stay) getNavigation().stop();
    }

    /**
     * Guard mode widens the follow goal's leash to 10 blocks, so the dog ranges farther before
     * returning.
     */
    @Override
    public void requestGuard(boolean guard) {
        cancelPassiveLife();
        freeRoamActive = false;
        quietOwnerTicks = 0;
        if (guard) {
            cancelDigging(false);
            setOrderedToSit(false);
        }
        setMode(guard ? BuddyMode.GUARD : BuddyMode.FOLLOW);
    }

    /**
     * Ends guiding and sitting, starts a path to the owner at speed 1.3 and flags the come request
     * in the follow state.
     */
    @Override
    public void requestCome() {
        cancelPassiveLife();
        setOrderedToSit(false);
        stopGuide();
        setMode(BuddyMode.FOLLOW);
        getNavigation().stop();
        LivingEntity owner = getOwner();
        if (owner != null) getNavigation().moveTo(owner, 1.3);
        CompanionFollowSupport.markComeRequested(followState);
    }

    /**
     * Refused when the target is in another dimension; nothing changes then, and the caller gets
     * false.
     */
    @Override
    public boolean requestGuide(String targetDimensionKey, BlockPos target) {
        String hereKey = dimensionKeyOf(level());
        if (!hereKey.equals(targetDimensionKey)) return false;
        setOrderedToSit(false);
        guideTargetDimensionKey = targetDimensionKey;
        guideTarget = target;
        setMode(BuddyMode.GUIDE);
        return true;
    }

    @Override
    public void stopGuide() {
        guideTarget = null;
        guideTargetDimensionKey = null;
        if (getMode() == BuddyMode.GUIDE) setMode(BuddyMode.FOLLOW);
    }

    @Override
    public BlockPos getGuideTarget() {
        return guideTarget;
    }

    @Override
    public void lookAtEntityNow(LivingEntity entity) {
        if (entity != null) this.getLookControl().setLookAt(entity);
    }

    /**
     * Only the server sets the flag; clients get it through synced data, and each call restarts
     * the 30-tick countdown.
     */
    @Override
    public void wagTail() {
        if (!level().isClientSide()) {
            entityData.set(DATA_TAIL_WAG, true);
            tailWagTicksLeft = 30;
        }
    }

    /**
     * Eight ticks before maybeAnimateAttack may start the attack animation again.
     */
    public void playAttackAnimation() {
        this.attackAnimTicksLeft = 8;
        this.attackAnimationState.start(this.tickCount);
    }

    /**
     * Returns false while a cooldown runs; otherwise starts one of the given length and returns
     * true.
     */
    public boolean tryStartAttackCooldown(int cooldownTicks) {
        if (attackCooldown > 0) return false;
        attackCooldown = cooldownTicks;
        return true;
    }

    /**
     * Grows square rings from the origin outward; each radius rescans its full square, checking
     * heights from 2 below to 2 above. The first safe block wins, so the origin itself wins when
     * safe, and null is returned when nothing within the radius qualifies.
     */
    @Override
    public BlockPos findSafePosition(BlockPos origin, int radius) {
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos candidate = origin.offset(dx, dy, dz);
                        if (isSafeGround(candidate)) return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The spot must be air, at least 2 above the world's bottom, with at least one of the two
     * blocks below not air, and with no lava, water or fire at or directly below it.
     */
    private boolean isSafeGround(BlockPos pos) {
        Level level = this.level();
        if (!level.isInWorldBounds(pos)) return false;
        if (pos.getY() < level.getMinY() + 2) return false;
        BlockState below = level.getBlockState(pos.below());
        BlockState below2 = level.getBlockState(pos.below(2));
        BlockState at = level.getBlockState(pos);
        if (below.isAir() && below2.isAir()) return false;
        if (below.is(Blocks.LAVA) || below.is(Blocks.WATER) || below.is(Blocks.FIRE)) return false;
        if (at.is(Blocks.LAVA) || at.is(Blocks.WATER) || at.is(Blocks.FIRE)) return false;
        return at.isAir();
    }

    // ---- Interaction ------------------------------------------------------

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Strays are handled entirely on the server; the client answers SUCCESS so the click is
        // consumed on both sides.
        ItemStack stack = player.getItemInHand(hand);

        if (isUnbonded()) {
            if (!this.level().isClientSide() && player instanceof ServerPlayer sp) {
                return handleStrayInteraction(sp, stack);
            }
            return InteractionResult.SUCCESS;
        }

        // Any owner click resets idle routines and hunting before the branches below.
        if (this.isOwnedBy(player)) markOwnerInteraction();

        // Feeding meat to an injured dog heals it.
        if (isFood(stack) && this.getHealth() < this.getMaxHealth()) {
            // This healing branch applies to any player, owner or not, as long as the dog is hurt;
            // creative players keep their food.
            if (!this.level().isClientSide()) {
                this.heal(4.0F);
                if (!player.isCreative()) stack.shrink(1);
                wagTail();
                playHappyBark();
                spawnHeartParticles();
            }
            return InteractionResult.SUCCESS;
        }

        if (this.isOwnedBy(player)) {
            if (!this.level().isClientSide()) {
                // Sneaking toggles sit; otherwise an unnamed dog starts naming, and a named one
                // shows affection and opens the menu.
                if (player.isShiftKeyDown()) {
                    boolean nowSitting = !this.isOrderedToSit();
                    requestSit(nowSitting);
                    wagTail();
                } else if (!identity.hasChosenName && player instanceof ServerPlayer sp) {
                    beginNamingIntroduction(sp, false);
                } else {
                    maybeShowAffection(player);
                    if (player instanceof ServerPlayer sp) BuddyMenu.send(sp, this);
                }
            }
            return InteractionResult.SUCCESS;
        }

        return super.mobInteract(player, hand);
    }

    /**
     * Tail wag and hearts come before the naming check, so repeated clicks still give feedback
     * without restarting a naming session already waiting.
     */
    private void beginNamingIntroduction(ServerPlayer player, boolean firstBond) {
        wagTail();
        spawnHeartParticles();
        if (BuddyNamingManager.isAwaitingName(player.getUUID())) return;
        if (firstBond) player.sendSystemMessage(Component.literal("Hey... you seem friendly."));
        player.sendSystemMessage(Component.literal("I don't really have a name."));
        player.sendSystemMessage(Component.literal("What should I be called?"));
        BuddyNamingManager.beginNaming(player.getUUID(), AIBuddyMod.CONFIG.conversationTimeoutTicks);
    }

    /**
     * Wag and hearts on every click; bond points and a possible line only once per 200 ticks, with
     * a 35% chance of a line.
     */
    private void maybeShowAffection(Player player) {
        wagTail();
        spawnHeartParticles();
        if (affectionCooldown > 0) return;
        affectionCooldown = AFFECTION_COOLDOWN_TICKS;
        identity.addBondPoints(1);
        if (random.nextDouble() < AFFECTION_CHANCE) {
            String line = AFFECTION_LINES[random.nextInt(AFFECTION_LINES.length)];
            if (player instanceof ServerPlayer sp) sp.sendSystemMessage(Component.literal(line));
        }
    }

    /**
     * A reserved stray answers other players with a wag at most. For the intended owner, the ball
     * or meat bonds at once, and an empty hand gives a one-time hint. An ordinary stray gains 2
     * trust per meat and 1 per pet, with pets spaced at least 30 ticks apart; other items do
     * nothing.
     */
    private InteractionResult handleStrayInteraction(ServerPlayer player, ItemStack held) {
        if (firstMeetingIntendedOwner != null) {
            if (!firstMeetingIntendedOwner.equals(player.getUUID())) {
                if (held.isEmpty()) wagTail();
                return InteractionResult.SUCCESS;
            }
            if (held.getItem() == ModItems.BUDDY_BALL) {
                wagTail();
                setExpression(BuddyExpression.EXCITED, 60);
                player.sendSystemMessage(Component.literal("The dog sniffs the ball... then his tail starts going crazy."));
                attemptBond(player);
                return InteractionResult.SUCCESS;
            }
            if (isFood(held)) {
                if (this.getHealth() < this.getMaxHealth()) this.heal(4.0F);
                if (!player.isCreative()) held.shrink(1);
                attemptBond(player);
                return InteractionResult.SUCCESS;
            }
            if (held.isEmpty()) {
                wagTail();
                setExpression(BuddyExpression.SAD, 0);
                if (!strayGreeted) {
                    strayGreeted = true;
                    player.sendSystemMessage(Component.literal("He looks at you, then at the little ball you found with him."));
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (isFood(held)) {
            if (this.getHealth() < this.getMaxHealth()) this.heal(4.0F);
            if (!player.isCreative()) held.shrink(1);
            wagTail();
            playHappyBark();
            spawnHeartParticles();
            gainTrust(player, TRUST_PER_FEED);
        } else if (held.isEmpty()) {
            if (petCooldown <= 0) {
                petCooldown = PET_COOLDOWN_TICKS;
                wagTail();
                spawnHeartParticles();
                gainTrust(player, TRUST_PER_PET);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * With a threshold of 10: the first counted gain greets, trust 5 passes the half-way check
     * (5*2 >= 10), trust 8 the four-fifths check (8*5 >= 40), and trust 10 attempts the bond. The
     * else-if chain sends at most one milestone per call.
     */
    private void gainTrust(ServerPlayer player, int amount) {
        // Only one player's trust counts at a time. If a different player arrives
        // while someone else is in the lead, their interactions don't raise anyone's
        // trust until the current candidate's quiet timer lapses.
        if (trustedPlayerUUID == null) {
            trustedPlayerUUID = player.getUUID();
            trust = 0;
            strayGreeted = false;
            strayWarmedUp = false;
            strayTrusted = false;
        } else if (!trustedPlayerUUID.equals(player.getUUID())) {
            return;
        }
        trust += amount;
        // Each counted interaction restarts the expiry timer, so the candidate keeps the lead as
        // long as they keep interacting.
        candidateExpiryCountdown = AIBuddyMod.CONFIG.candidateExpiryTicks;

        // Three visible milestones: first greeting, first warmth (~half-way), first
        // trust (~four-fifths). Silent gain thereafter.
        if (!strayGreeted) {
            strayGreeted = true;
            player.sendSystemMessage(Component.literal("Hey... you look friendly."));
            player.sendSystemMessage(Component.literal("I'm not sure where I belong yet."));
            player.sendSystemMessage(Component.literal("You can pet me with an empty hand, or share some food - I'd like that."));
        } else if (!strayWarmedUp && trust * 2 >= AIBuddyMod.CONFIG.bondingTrustThreshold) {
            strayWarmedUp = true;
            player.sendSystemMessage(Component.literal("You're alright."));
        } else if (!strayTrusted && trust * 5 >= AIBuddyMod.CONFIG.bondingTrustThreshold * 4) {
            strayTrusted = true;
            player.sendSystemMessage(Component.literal("I'm starting to trust you."));
        }

        if (trust >= AIBuddyMod.CONFIG.bondingTrustThreshold) {
            attemptBond(player);
        }
    }

    /**
     * A player who already has an active Buddy is refused and the trust loop restarts from zero,
     * so the stray stays unbonded. Otherwise the adoption props are removed, the identity gets its
     * owner and defaults, the dog is tamed and kept from despawning, its record goes into the
     * registry, and naming begins.
     */
    private void attemptBond(ServerPlayer player) {
        // An account holds one active Buddy at a time. If this player already has
        // one, ownership isn't transferred - the trust loop just resets and the
        // player gets a hint about the existing Buddy. The stray stays a stray.
        MinecraftServer server = this.level().getServer();
        if (server != null) {
            BuddyOwnershipRegistry registry = BuddyOwnershipRegistry.get(server);
            if (registry.hasActiveOwner(player.getUUID())) {
                player.sendSystemMessage(Component.literal("This dog nuzzles you fondly, but you already have a Buddy elsewhere."));
                trust = 0;
                trustedPlayerUUID = null;
                strayGreeted = false;
                strayWarmedUp = false;
                strayTrusted = false;
                return;
            }
        }

        boolean firstMeetingBond = firstMeetingIntendedOwner != null;
        if (firstMeetingBond) {
            releaseAdoptionScene();
        }
        firstMeetingIntendedOwner = null;

        identity.ownerUUID = player.getUUID();
        identity.currentForm = CompanionForm.DOG;
        identity.mode = BuddyMode.FOLLOW;
        identity.addressOwnerAsMaster = false;
        identity.animalCalloutsEnabled = AIBuddyMod.CONFIG.animalCalloutsEnabled;
        identity.animalDistractionsEnabled = AIBuddyMod.CONFIG.animalDistractionsEnabled;
        this.tame(player);
        this.setPersistenceRequired();
        setMode(BuddyMode.FOLLOW);
        setOrderedToSit(false);
        setExpression(BuddyExpression.EXCITED, 80);
        if (server != null) {
            // Recorded after taming and mode setup, so getIdentity supplies the new owner and
            // FOLLOW mode.
            BuddyOwnershipRegistry.get(server).recordActive(player.getUUID(), getIdentity(),
                    CompanionForm.DOG, dimensionKeyOf(this.level()), this.getX(), this.getY(), this.getZ());
        }
        playSummonSound();
        spawnHeartParticles();
        spawnSuccessParticles();
        if (firstMeetingBond) {
            String adoptionLine = "Oh! I think I'll call you Master. I'm with you now.";
            player.sendSystemMessage(Component.literal(adoptionLine));
            speakGenerated(player, adoptionLine);
        } else {
            player.sendSystemMessage(Component.literal("I think I'd like to stay with you."));
        }
        beginNamingIntroduction(player, firstMeetingBond);
    }

    /** Meat items the dog accepts as food. */
    public boolean isFood(ItemStack stack) {
        // The same list controls feeding, healing, begging and treat scans; rotten flesh is
        // included.
        Item item = stack.getItem();
        return item == Items.BEEF || item == Items.COOKED_BEEF
                || item == Items.PORKCHOP || item == Items.COOKED_PORKCHOP
                || item == Items.CHICKEN || item == Items.COOKED_CHICKEN
                || item == Items.MUTTON || item == Items.COOKED_MUTTON
                || item == Items.RABBIT || item == Items.COOKED_RABBIT
                || item == Items.ROTTEN_FLESH;
    }

    // ---- Runtime state sanity --------------------------------------------

    public String debugRuntimeState() {
        // One-line summary of session flags and the correction count, used in the sanity warning
        // log.
        String target = getTarget() == null ? "none" : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getTarget().getType()).toString();
        String fetch = fetchPhase == null ? "NONE" : fetchPhase.name();
        String dig = digPhase == null ? "NONE" : digPhase.name();
        return "sit=" + isOrderedToSit()
                + ", sleep=" + isSleeping()
                + ", freeRoam=" + freeRoamActive
                + ", fetch=" + fetch
                + ", dig=" + dig
                + ", hunt=" + (huntingPrey == null ? "none" : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(huntingPrey.getType()))
                + ", loot=" + (activeHuntLoot != null && activeHuntLoot.isAlive())
                + ", treat=" + (activeTreatItem != null && activeTreatItem.isAlive())
                + ", target=" + target
                + ", expr=" + getExpression()
                + ", nav=" + getNavigation().isInProgress()
                + ", sanityFixes=" + runtimeSanityCorrections;
    }

    /**
     * Same checks as the periodic pass, logged as manual; returns whether anything changed.
     */
    public boolean repairRuntimeStateNow() {
        return enforceRuntimeStateSanity(true);
    }

    /**
     * Stale treat or loot references are dropped. Any hard activity ends free roam, naps, night
     * sleep and sheltering. Sitting ends free roam and hunting, and stops stray navigation unless
     * a fetch or dig owns it. Free roam outside FOLLOW is switched off. Each change is counted and
     * logged.
     */
    private boolean enforceRuntimeStateSanity(boolean manual) {
        boolean changed = false;
        if (activeTreatItem != null && !activeTreatItem.isAlive()) { activeTreatItem = null; changed = true; }
        if (activeHuntLoot != null && !activeHuntLoot.isAlive()) { activeHuntLoot = null; changed = true; }
        // Dead food prey is kept while its drops are awaited, because updateSmallPreyInstinct
        // clears it once the loot has been chosen.
        if (huntingPrey != null && !huntingPrey.isAlive() && activeHuntLoot == null && !huntingPreyIsFood) {
            huntingPrey = null; huntingPreyIsFood = false; preyHuntLootWaitTicks = 0; playPreyTicksLeft = 0;
            if (getTarget() != null && !getTarget().isAlive()) setTarget(null);
            changed = true;
        }

        // As in free roam, the prey being hunted is no combat target that ends it.
        boolean hardActivity = isFetchingBall() || isDigging() || activeHuntLoot != null || activeTreatItem != null || (this.getTarget() != null && this.getTarget() != huntingPrey);
        if (hardActivity && freeRoamActive) { freeRoamActive = false; freeRoamMoveCooldown = 0; changed = true; }
        if (hardActivity && (nightSleepActive || voluntaryRestTicksLeft > 0)) {
            nightSleepActive = false; voluntaryRestTicksLeft = 0; setSleeping(false); changed = true;
        }
        if (hardActivity && seekingRainShelter) { seekingRainShelter = false; rainShelterHoldTicks = 0; changed = true; }

        if (isOrderedToSit()) {
            if (freeRoamActive) { freeRoamActive = false; changed = true; }
            if (huntingPrey != null) {
                huntingPrey = null; huntingPreyIsFood = false; preyHuntLootWaitTicks = 0; playPreyTicksLeft = 0; setTarget(null); changed = true;
            }
            if (!isFetchingBall() && !isDigging() && getNavigation().isInProgress()) { getNavigation().stop(); changed = true; }
        }
        if (freeRoamActive && getMode() != BuddyMode.FOLLOW) { freeRoamActive = false; freeRoamMoveCooldown = 0; changed = true; }

        if (changed) {
            runtimeSanityCorrections++;
            AIBuddyMod.LOGGER.warn("[BuddyQA] {} runtime state correction #{}: {}", manual ? "Manual" : "Automatic", runtimeSanityCorrections, debugRuntimeState());
        }
        return changed;
    }

    // ---- Autonomy ticks ---------------------------------------------------

    @Override
    public void tick() {
        // Everything below runs only on the server. Cooldowns tick first, then expression and sit
        // progress, a sanity pass every 20 ticks, the stray lifecycle, and a registry sync every
        // 100 ticks. The update methods follow in a fixed order: fetch before dig before treats,
        // and free roam before the hunting and idle routines that read its flag.
        super.tick();

        if (!level().isClientSide()) {
            if (tailWagTicksLeft > 0 && --tailWagTicksLeft <= 0) entityData.set(DATA_TAIL_WAG, false);
            if (attackAnimTicksLeft > 0) attackAnimTicksLeft--;
            if (attackCooldown > 0) attackCooldown--;
            if (barkCooldown > 0) barkCooldown--;
            if (whineCooldown > 0) whineCooldown--;
            if (alertBarkCooldown > 0) alertBarkCooldown--;
            if (trickLockTicks > 0) trickLockTicks--;
            if (dangerWarningCooldownLeft > 0) dangerWarningCooldownLeft--;
            if (lowHealthWarningCooldownLeft > 0) lowHealthWarningCooldownLeft--;
            if (petCooldown > 0) petCooldown--;
            if (affectionCooldown > 0) affectionCooldown--;
            if (animalCalloutCooldownLeft > 0) animalCalloutCooldownLeft--;
            if (ballAnticipationCooldown > 0) ballAnticipationCooldown--;
            if (ambientSpeechCooldown > 0) ambientSpeechCooldown--;
            // Per-species callout timers drop by one and are removed at zero, so the map only
            // holds species still cooling down.
            if (!speciesCalloutCooldowns.isEmpty()) {
                speciesCalloutCooldowns.replaceAll((key, value) -> Math.max(0, value - 1));
                speciesCalloutCooldowns.entrySet().removeIf(entry -> entry.getValue() <= 0);
            }
            updateExpressionState();
            updateSitVisualProgress();

            if (this.tickCount % 20 == 0) enforceRuntimeStateSanity(false);

            if (isUnbonded()) {
                updateStrayLifetime();
                updateCandidateExpiry();
            } else {
                // A bonded dog keeps its stray lifetime at zero, so it counts from scratch if it
                // ever becomes a stray again.
                this.strayLifetimeTicks = 0;
            }

            // Keep the ownership registry's record of this Buddy up to date.
            if (this.tickCount % 100 == 0) {
                BuddyOwnershipRegistry.syncIfBonded(this);
            }

            updateFetchSession();
            updateBallAnticipation();
            updateDigSession();
            updateTreatAndFoodBehavior();
            updateFreeRoamBehavior();
            updateReturnGreeting();
            updateRainShelterBehavior();
            updateFreeRoamStuckRecovery();
            updateSmallPreyInstinct();
            updateAutonomousBallPlay();
            updateAutonomousDigging();
            updateHeldFoodInterest();
            updateWeatherLife();
            updateNightSleepRoutine();
            updateIdleLifeBehavior();
            updatePassiveTailLife();

            // While a trick plays, navigation is stopped every tick and horizontal speed is cut to
            // 15%, keeping gravity and jump height.
            if (trickLockTicks > 0) {
                getNavigation().stop();
                // Hold nearly still on the ground while a trick plays.
                Vec3 trickVelocity = getDeltaMovement();
                setDeltaMovement(trickVelocity.x * 0.15D, trickVelocity.y, trickVelocity.z * 0.15D);
            }

            // Runs after the update methods so free roam and sit flags are current for this tick.
            if (this.tickCount % 10 == 0) maintainOwnerPersonalSpace();

            avoidHazards();
            maybeTeleportToOwner();
            maybeAnimateAttack();
            maybeAnimateHurt();
            maybeShakeOffWater();
            updateSleepState();
            updateStuckDetection();
            if (tickCount % 30 == 0) scanForDanger();
            // The scan interval is clamped to at least 10 by applyConfig; the check guards against
            // a zero divisor.
            if (animalScanIntervalTicks > 0 && tickCount % animalScanIntervalTicks == 0) scanForAnimalCuriosity();
            if (this.tickCount % 20 == 0) watchForOwnerDeath();
            // Markers pulse every 20 ticks while the timer runs and are cleared when it reaches
            // zero.
            if (markerTicksLeft > 0) {
                markerTicksLeft--;
                if (markerTicksLeft % 20 == 0) pulseMarkers();
                if (markerTicksLeft == 0) activeMarkers = List.of();
            }
        }
    }

    /**
     * Sessions are cleaned up before super.die, so a carried ball, treasure or hunt loot goes back
     * to the world or the owner. Bonded dogs record the death, and first-meeting strays remove
     * their adoption props.
     */
    @Override
    public void die(DamageSource source) {
        // Cleanup runs only on the server and before super.die. The fetch ball goes back to an
        // online owner through recovery, or is simply released when the owner is not an online
        // player.
        if (!this.level().isClientSide()) {
            cancelPassiveLife();
            cancelDigging(false);
            // Carried hunt loot is let go, so it can be picked up again.
            if (activeHuntLoot != null && activeHuntLoot.isAlive()) activeHuntLoot.setPickUpDelay(0);
            activeHuntLoot = null;
            if (isFetchingBall()) {
                if (getOwner() instanceof ServerPlayer owner) {
                    recoverFavoriteBallToOwner(owner, "Buddy's Favorite Ball came back to you when Buddy was hurt.");
                } else {
                    releaseFetchBallForExternalRemoval();
                }
            }
            if (!isUnbonded()) {
                BuddyRespawnManager.recordDeath(this, source);
            } else if (firstMeetingIntendedOwner != null) {
                releaseAdoptionScene();
            }
        }
        super.die(source);
    }

    // ---- Stray lifecycle --------------------------------------------------

    private void updateStrayLifetime() {
        // Reserved first-meeting strays never age. Past the configured lifetime, the check runs
        // every 100 ticks and the dog is discarded once no player is within a box 24 blocks around
        // it.
        if (firstMeetingIntendedOwner != null) return;
        strayLifetimeTicks++;
        if (strayLifetimeTicks < AIBuddyMod.CONFIG.strayMaxLifetimeTicks) return;

        if (this.tickCount % 100 != 0) return;

        boolean anyPlayerNearby = !level()
                .getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(24.0), player -> true)
                .isEmpty();
        if (!anyPlayerNearby) {
            if (firstMeetingIntendedOwner != null) releaseAdoptionScene();
            this.discard();
        }
    }

    // ---- Candidate expiry -------------------------------------------------

    private void updateCandidateExpiry() {
        // Counts down only while a candidate exists; at zero the candidate and all milestones are
        // forgotten.
        if (trustedPlayerUUID == null) return;
        if (candidateExpiryCountdown > 0) {
            candidateExpiryCountdown--;
            return;
        }
        trustedPlayerUUID = null;
        trust = 0;
        strayGreeted = false;
        strayWarmedUp = false;
        strayTrusted = false;
    }

    /**
     * Pulses once right away, then every 20 ticks from tick until the duration ends.
     */
    @Override
    public void showBuildMarkers(List<BlockPos> corners, int durationTicks) {
        activeMarkers = corners;
        markerTicksLeft = durationTicks;
        pulseMarkers();
    }

    /**
     * Three particles per corner, at 0.2, 1.2 and 2.2 blocks up, forming a short vertical beam.
     */
    private void pulseMarkers() {
        if (!particlesEnabled || activeMarkers.isEmpty() || !(level() instanceof ServerLevel sl)) return;
        for (BlockPos c : activeMarkers) {
            for (int dy = 0; dy <= 2; dy++) {
                sl.sendParticles(ParticleTypes.END_ROD,
                        c.getX() + 0.5, c.getY() + dy + 0.2, c.getZ() + 0.5,
                        1, 0.05, 0.05, 0.05, 0.01);
            }
        }
    }

    /**
     * Within about 2.45 blocks (squared 6) of a live target, the attack animation restarts every 8
     * ticks.
     */
    private void maybeAnimateAttack() {
        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive() && this.distanceToSqr(target) < 6.0 && attackAnimTicksLeft <= 0) {
            playAttackAnimation();
        }
    }

    /**
     * Compares against last tick's health; any drop plays the hurt animation and a whine, and the
     * whine itself only sounds below 40% health.
     */
    private void maybeAnimateHurt() {
        float hp = this.getHealth();
        if (lastCheckedHealth >= 0 && hp < lastCheckedHealth) {
            hurtAnimationState.start(this.tickCount);
            playWhine();
        }
        lastCheckedHealth = hp;
    }

    /**
     * Shakes on the tick the dog leaves water, not while it is still in it.
     */
    private void maybeShakeOffWater() {
        boolean nowWet = this.isInWater();
        if (wasInWater && !nowWet) {
            shakeAnimationState.start(this.tickCount);
            if (soundsEnabled) this.playSound(SoundEvents.WOLF_SHAKE, 0.8f, 1.0f);
        }
        wasInWater = nowWet;
    }

    /**
     * Night sleep and voluntary rest keep the dog asleep unless it is digging, fetching or
     * fighting, and digging forces it awake. Otherwise sleep is recomputed every tick: only STAY,
     * standing still with no target, at night, after more than 100 still ticks. This also wakes
     * dogs put to sleep by anything else.
     */
    private void updateSleepState() {
        if (nightSleepActive && !isDigging() && !isFetchingBall() && this.getTarget() == null) {
            setSleeping(true);
            stillTicks = 0;
            return;
        }
        if (voluntaryRestTicksLeft > 0 && !isDigging() && !isFetchingBall() && this.getTarget() == null) {
            setSleeping(true);
            stillTicks = 0;
            return;
        }

        if (isDigging()) {
            setSleeping(false);
            stillTicks = 0;
            return;
        }
        boolean holding = getMode() == BuddyMode.STAY;
        boolean stationary = this.getDeltaMovement().horizontalDistanceSqr() < 0.001 && this.getTarget() == null;
        if (!holding || !stationary) {
            stillTicks = 0;
        } else {
            stillTicks++;
        }

        long time = this.level().getOverworldClockTime() % 24000L;
        boolean isNight = time >= 13800L && time < 22200L;
        boolean wasSleeping = isSleeping();
        setSleeping(holding && stationary && isNight && stillTicks > 100);

        // The sleepy sound plays only on the tick the dog falls asleep.
        if (!wasSleeping && isSleeping() && soundsEnabled) {
            this.playSound(SoundEvents.FOX_AMBIENT, 0.5f, 0.6f);
        }
    }

    /**
     * Skipped during fetch, dig and free roam, which move the dog on purpose.
     * CompanionFollowSupport decides whether a following dog is stuck; RETRY_PATH repaths to the
     * owner, and RELOCATE tries a teleport.
     */
    private void updateStuckDetection() {
        if (isFetchingBall() || isDigging() || freeRoamActive) return;
        boolean wantsToBeMoving = !isOrderedToSit() && getMode() != BuddyMode.STAY && getMode() != BuddyMode.GUIDE && !isSleeping();
        LivingEntity owner = getOwner();
        boolean ownerAvailable = owner != null && owner.level() == this.level();
        CompanionFollowSupport.Recovery result = CompanionFollowSupport.update(
                followState, this, ownerAvailable ? owner : null, wantsToBeMoving && ownerAvailable);
        if (noRoomWarningCooldown > 0) noRoomWarningCooldown--;
        if (result == CompanionFollowSupport.Recovery.RETRY_PATH) {
            getNavigation().stop();
            getNavigation().moveTo(owner, 1.0);
        } else if (result == CompanionFollowSupport.Recovery.RELOCATE) {
            attemptFormAwareRelocation(owner);
        }
    }

    /**
     * Teleports to a spot near the owner chosen for the dog form within 6 blocks; if none exists,
     * the player gets a warning at most once every 200 ticks.
     */
    private void attemptFormAwareRelocation(LivingEntity owner) {
        if (owner == null) return;
        BlockPos safe = CompanionFollowSupport.findSafeRelocationNearOwner(
                level(), owner, CompanionForm.DOG, 6);
        if (safe != null) {
            this.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        } else if (noRoomWarningCooldown <= 0 && owner instanceof ServerPlayer player) {
            noRoomWarningCooldown = 200; // ~10 s between warnings
            player.sendSystemMessage(Component.literal("Buddy: I can't find a safe spot to reach you from here!"));
        }
    }

    // ---- Autonomous Behavior ----------------------------------------------

    private void avoidHazards() {
        // In lava or on fire the dog paths to an owner in the same dimension, or else to a safe
        // block within 6. In water with its head under it rises at least 0.055 per tick, and below
        // 120 air it heads for land within 8 blocks and rises at least 0.12.
        LivingEntity owner = getOwner();
        if (this.isInLava() || this.getRemainingFireTicks() > 0) {
            if (owner != null && owner.level() == this.level()) {
                this.getNavigation().moveTo(owner, 1.3);
            } else {
                BlockPos safe = findSafePosition(this.blockPosition(), 6);
                if (safe != null) this.getNavigation().moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, 1.3);
            }
            return;
        }
        if (this.isInWater()) {
            if (this.isEyeInFluid(FluidTags.WATER)) {
                Vec3 motion = this.getDeltaMovement();
                this.setDeltaMovement(motion.x, Math.max(motion.y, 0.055), motion.z);
            }
            if (this.getAirSupply() < 120) {
                BlockPos safe = findSafePosition(this.blockPosition(), 8);
                if (safe != null) this.getNavigation().moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, 1.35);
                Vec3 motion = this.getDeltaMovement();
                this.setDeltaMovement(motion.x, Math.max(motion.y, 0.12), motion.z);
            }
        }
    }

    /**
     * With the default 24-block setting the teleport triggers beyond a squared distance of 576.
     */
    private void maybeTeleportToOwner() {
        // Catch-up teleport is skipped in GUIDE mode and during fetch, dig and free roam, so those
        // behaviours can take the dog far from the owner, and while it stays or sits as told.
        if (isFetchingBall() || isDigging() || freeRoamActive) return;
        LivingEntity owner = getOwner();
        if (owner == null || owner.level() != level()) return;
        if (getMode() == BuddyMode.GUIDE || getMode() == BuddyMode.STAY || isOrderedToSit()) return;
        if (this.distanceToSqr(owner) > teleportCatchupDistance * teleportCatchupDistance) {
            attemptSafeCatchupTeleport();
        }
    }

    /**
     * Lands on the owner's own block when it is safe ground, otherwise on the nearest safe block
     * within 4; nothing happens if neither exists.
     */
    private void attemptSafeCatchupTeleport() {
        LivingEntity owner = getOwner();
        if (owner == null || owner.level() != level()) return;
        BlockPos ownerPos = owner.blockPosition();
        BlockPos safe = isSafeGround(ownerPos) ? ownerPos : findSafePosition(ownerPos, 4);
        if (safe != null) this.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
    }

    /**
     * While CURIOUS, the dog keeps looking at its target until it dies, changes dimension, or gets
     * farther than the radius times the square root of 1.5, about 12.2 blocks for a radius of 10.
     */
    private void updateExpressionState() {
        if (getExpression() == BuddyExpression.CURIOUS && attentionTarget != null) {
            if (!attentionTarget.isAlive() || attentionTarget.level() != level() || this.distanceToSqr(attentionTarget) > animalDistractionRadius * animalDistractionRadius * 1.5) {
                attentionTarget = null;
            } else {
                this.getLookControl().setLookAt(attentionTarget);
            }
        }
        if (expressionTicksLeft > 0 && --expressionTicksLeft <= 0) clearExpression();
    }

    /**
     * Needs the owner within 20 blocks and distractions on in both the config and the identity.
     * The nearest interesting animal gets a curious look for 50 ticks. A callout then needs both
     * callout settings on, both cooldowns clear and a personality chance: base 0.35 with curiosity
     * 2 and talkativeness 3 gives 0.35 * 0.99 * 1.21 ≈ 0.42, capped at 0.95.
     */
    private void scanForAnimalCuriosity() {
        if (isFetchingBall() || isDigging()) return;
        if (!animalDistractionsEnabled || isUnbonded() || isSleeping() || this.getTarget() != null) return;
        if (!identity.animalDistractionsEnabled) return;
        LivingEntity owner = getOwner();
        if (!(owner instanceof ServerPlayer player) || owner.level() != level() || this.distanceToSqr(owner) > 20.0 * 20.0) return;

        AABB box = this.getBoundingBox().inflate(animalDistractionRadius);
        List<Animal> animals = level().getEntitiesOfClass(Animal.class, box,
                animal -> animal.isAlive() && animal != this && isInterestingAnimal(animal));
        if (animals.isEmpty()) return;
        Animal nearest = animals.get(0);
        double nearestDist = this.distanceToSqr(nearest);
        for (Animal animal : animals) {
            double distanceSq = this.distanceToSqr(animal);
            if (distanceSq < nearestDist) {
                nearest = animal;
                nearestDist = distanceSq;
            }
        }
        attentionTarget = nearest;
        setExpression(BuddyExpression.CURIOUS, 50);
        this.getLookControl().setLookAt(nearest);

        double personalityCalloutChance = Math.min(0.95D, animalCalloutChance
                * (0.55D + identity.curiosity * 0.22D)
                * (0.55D + identity.talkativeness * 0.22D));
        if (!animalCalloutsEnabled || !identity.animalCalloutsEnabled || animalCalloutCooldownLeft > 0 || random.nextDouble() > personalityCalloutChance) return;
        String species = animalSpeciesName(nearest);
        if (species == null || speciesCalloutCooldowns.getOrDefault(species, 0) > 0) return;
        animalCalloutCooldownLeft = animalCalloutCooldownTicks;
        speciesCalloutCooldowns.put(species, sameAnimalCalloutCooldownTicks);
        String buddyName = identity.name == null || identity.name.isBlank() ? "Buddy" : identity.name;
        String line = species + "!";
        player.sendSystemMessage(Component.literal(buddyName + ": " + line));
        speakGenerated(player, line);
        if (voiceEnabled) playHappyBark();
    }

    /**
     * Animals that draw a curious look; each has a matching display name in animalSpeciesName.
     */
    private static boolean isInterestingAnimal(Animal animal) {
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath();
        return switch (id) {
            case "sheep", "pig", "chicken", "cow", "rabbit", "cat", "wolf", "bee", "horse" -> true;
            default -> false;
        };
    }

    /**
     * Returns null for animals without a callout name, which skips the callout.
     */
    private static String animalSpeciesName(Animal animal) {
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath();
        return switch (id) {
            case "sheep" -> "Sheep";
            case "pig" -> "Pig";
            case "chicken" -> "Chicken";
            case "cow" -> "Cow";
            case "rabbit" -> "Rabbit";
            case "cat" -> "Cat";
            case "wolf" -> "Wolf";
            case "bee" -> "Bee";
            case "horse" -> "Horse";
            default -> null;
        };
    }

    /**
     * Runs every 1.5 s. The dog looks and barks at the nearest hostile in range;
     * only the chat warning is rate-limited, so a crowd of mobs doesn't flood the
     * owner's chat. It also warns when the owner's health is low.
     */
    private void scanForDanger() {
        // The nearest live monster within scanRadius gets a look and an alert bark. Bravery is
        // read unclamped here: 3 or more protects, 1 or less warns anxiously. The low-health
        // warning fires below 30% of the owner's max health and then waits at least 300 ticks.
        if (!dangerWarningsEnabled) return;
        LivingEntity owner = getOwner();
        if (!(owner instanceof ServerPlayer player)) return;
        AABB box = this.getBoundingBox().inflate(scanRadius);
        List<Monster> hostiles = level().getEntitiesOfClass(Monster.class, box, LivingEntity::isAlive);
        if (!hostiles.isEmpty()) {
            Monster nearest = hostiles.get(0);
            double nearestDistSq = this.distanceToSqr(nearest);
            for (Monster m : hostiles) {
                double d = this.distanceToSqr(m);
                if (d < nearestDistSq) {
                    nearestDistSq = d;
                    nearest = m;
                }
            }
            lookAtEntityNow(nearest);
            playAlertBark();
            if (dangerWarningCooldownLeft <= 0) {
                dangerWarningCooldownLeft = dangerWarningCooldownTicks;
                String threat = nearest.getType().getDescription().getString();
                String buddyName = identity.name == null || identity.name.isBlank() ? "Buddy" : identity.name;
                String line;
                if (identity.bravery >= 3) {
                    line = identity.addressOwnerAsMaster ? threat + "! Stay behind me, Master!" : threat + "! Stay behind me!";
                } else if (identity.bravery <= 1) {
                    line = identity.addressOwnerAsMaster ? "Master! " + threat + "! Careful!" : threat + "! Careful!";
                } else {
                    line = identity.addressOwnerAsMaster ? "Master! " + threat + "!" : threat + "!";
                }
                player.sendSystemMessage(Component.literal(buddyName + ": " + line));
                speakGenerated(player, line);
            }
        }
        if (owner.getHealth() < owner.getMaxHealth() * 0.3f && lowHealthWarningCooldownLeft <= 0) {
            lowHealthWarningCooldownLeft = Math.max(dangerWarningCooldownTicks, 300);
            String buddyName = identity.name == null || identity.name.isBlank() ? "Buddy" : identity.name;
            String line = identity.addressOwnerAsMaster ? "Master, you're hurt. We should be careful." : "You're hurt. We should be careful.";
            player.sendSystemMessage(Component.literal(buddyName + ": " + line));
            speakGenerated(player, line);
        }
    }

    /**
     * Checked every 20 ticks; only the alive-to-dead change stores the death position in memory.
     * The flag starts true, so an owner already dead when first seen is not recorded.
     */
    private void watchForOwnerDeath() {
        LivingEntity owner = getOwner();
        if (owner == null) return;
        boolean isAliveNow = owner.isAlive();
        if (ownerWasAlive && !isAliveNow) {
            memory.lastDeathLocation = new NamedLocation(dimensionKeyOf(owner.level()),
                    owner.getX(), owner.getY(), owner.getZ());
        }
        ownerWasAlive = isAliveNow;
    }

    // ---- Bark / Whine / Alert / Summon / Success --------------------------

    private void playHappyBark() {
        // Barks are spaced at least 30 ticks apart; the fox sound is pitched up for a happy tone.
        if (!soundsEnabled || barkCooldown > 0) return;
        barkCooldown = 30;
        this.playSound(SoundEvents.FOX_AMBIENT, 0.6f, 1.3f);
    }

    /**
     * Only a badly hurt dog whines: above 40% health nothing plays, and whines are spaced 60 ticks
     * apart.
     */
    private void playWhine() {
        if (!soundsEnabled || whineCooldown > 0) return;
        if (getHealth() > getMaxHealth() * 0.4f) return;
        whineCooldown = 60;
        this.playSound(SoundEvents.FOX_HURT, 0.6f, 1.0f);
    }

    /**
     * Alert barks are spaced 40 ticks apart, so the 30-tick danger scan barks at most every other
     * time.
     */
    private void playAlertBark() {
        if (!soundsEnabled || alertBarkCooldown > 0) return;
        alertBarkCooldown = 40;
        this.playSound(SoundEvents.FOX_AMBIENT, 0.7f, 0.8f);
    }

    /**
     * Plays regardless of any cooldown; only the sounds setting can silence it.
     */
    @Override
    public void playSummonSound() {
        if (!soundsEnabled) return;
        this.playSound(SoundEvents.ITEM_PICKUP, 0.6f, 1.1f);
    }

    /**
     * Server-side burst of three hearts about 1.2 blocks above the dog, sent to nearby clients.
     */
    @Override
    public void spawnHeartParticles() {
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.HEART,
                this.getX(), this.getY() + 1.2, this.getZ(),
                3, 0.3, 0.3, 0.3, 0.1);
    }

    /**
     * Two happy-villager particles at about body height, used for bonding and finished digs.
     */
    @Override
    public void spawnSuccessParticles() {
        if (!particlesEnabled || !(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                this.getX(), this.getY() + 1.0, this.getZ(),
                2, 0.2, 0.2, 0.2, 0.05);
    }

    // ---- Save / Load ------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        // The identity goes through getIdentity so the saved mode and memory are current. Trust,
        // lifetime and adoption data are stored alongside it, while fetch, dig, hunt and treat
        // sessions are not saved and end on reload.
        super.addAdditionalSaveData(tag);
        tag.putString("BuddyIdentityJson", getIdentity().toJson());
        tag.putInt("StrayTrust", trust);
        tag.putInt("StrayLifetimeTicks", strayLifetimeTicks);
        tag.putInt("StrayCandidateExpiry", candidateExpiryCountdown);
        if (trustedPlayerUUID != null) {
            tag.putString("StrayTrustedPlayer", trustedPlayerUUID.toString());
        }
        if (firstMeetingIntendedOwner != null) {
            tag.putString("FirstMeetingIntendedOwner", firstMeetingIntendedOwner.toString());
        }
        if (adoptionPostPos != null) {
            tag.putInt("AdoptionPostX", adoptionPostPos.getX());
            tag.putInt("AdoptionPostY", adoptionPostPos.getY());
            tag.putInt("AdoptionPostZ", adoptionPostPos.getZ());
        }
        if (adoptionSignPos != null) {
            tag.putInt("AdoptionSignX", adoptionSignPos.getX());
            tag.putInt("AdoptionSignY", adoptionSignPos.getY());
            tag.putInt("AdoptionSignZ", adoptionSignPos.getZ());
        }
    }

    /**
     * Without the identity JSON, mode and memory come from older separate keys. GUIDE is loaded as
     * FOLLOW because no guide target is saved. A prop position is restored only when all three
     * coordinates exist, and a reserved stray goes straight back to its sad pose.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        java.util.Optional<String> json = tag.getString("BuddyIdentityJson");
        if (json.isPresent()) {
            identity = BuddyIdentity.fromJson(json.get(), null, identity.name);
        } else {
            BuddyMode savedMode = BuddyMode.fromOrdinalSafe(tag.getInt("BuddyMode")
                    .orElse(BuddyMode.FOLLOW.ordinal()));
            identity = new BuddyIdentity();
            identity.mode = savedMode;
            identity.memory = BuddyMemoryData.fromJson(tag.getString("BuddyMemoryJson").orElse(""));
        }
        identity.currentForm = CompanionForm.DOG;
        memory = identity.memory != null ? identity.memory : BuddyMemoryData.empty();
        setMode(identity.mode == BuddyMode.GUIDE ? BuddyMode.FOLLOW : identity.mode);
        syncCustomizationFromIdentity();
        trust = tag.getInt("StrayTrust").orElse(0);
        strayLifetimeTicks = tag.getInt("StrayLifetimeTicks").orElse(0);
        candidateExpiryCountdown = tag.getInt("StrayCandidateExpiry").orElse(0);
        trustedPlayerUUID = tag.getString("StrayTrustedPlayer").map(UUID::fromString).orElse(null);
        firstMeetingIntendedOwner = tag.getString("FirstMeetingIntendedOwner").map(UUID::fromString).orElse(null);
        java.util.Optional<Integer> postX = tag.getInt("AdoptionPostX");
        java.util.Optional<Integer> postY = tag.getInt("AdoptionPostY");
        java.util.Optional<Integer> postZ = tag.getInt("AdoptionPostZ");
        if (postX.isPresent() && postY.isPresent() && postZ.isPresent()) {
            adoptionPostPos = new BlockPos(postX.get(), postY.get(), postZ.get());
        }
        java.util.Optional<Integer> signX = tag.getInt("AdoptionSignX");
        java.util.Optional<Integer> signY = tag.getInt("AdoptionSignY");
        java.util.Optional<Integer> signZ = tag.getInt("AdoptionSignZ");
        if (signX.isPresent() && signY.isPresent() && signZ.isPresent()) {
            adoptionSignPos = new BlockPos(signX.get(), signY.get(), signZ.get());
        }
        if (firstMeetingIntendedOwner != null) startSadAdoptionPose();
    }

    // ---- helpers ----------------------------------------------------------

    public static String dimensionKeyOf(Level level) {
        // Dimension identifier as a string, used to compare dimensions for guiding and in saved
        // locations.
        return level.dimension().identifier().toString();
    }

    /**
     * Following runs only when nothing else steers the dog, it is not sitting, and the mode is
     * neither STAY nor GUIDE. It starts once the live owner in the same dimension is farther than
     * 2.15 blocks, or 10 in GUARD, and keeps running until the dog is back inside that distance.
     */
    private static class BuddyFollowGoal extends Goal {
        private final BuddyDogEntity buddy;
        private int recalcCooldown;

        BuddyFollowGoal(BuddyDogEntity buddy) {
            this.buddy = buddy;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (buddy.isFetchingBall() || buddy.isDigging() || buddy.isFreeRoaming() || buddy.huntingPrey != null || buddy.activeHuntLoot != null || buddy.activeTreatItem != null) return false;
            if (buddy.isOrderedToSit()) return false;
            if (buddy.getMode() == BuddyMode.STAY || buddy.getMode() == BuddyMode.GUIDE) return false;
            LivingEntity owner = buddy.getOwner();
            if (owner == null || !owner.isAlive() || owner.level() != buddy.level()) return false;
            double leash = buddy.getMode() == BuddyMode.GUARD ? 10.0 : buddy.getFollowDistanceSetting();
            return buddy.distanceToSqr(owner) > leash * leash;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            recalcCooldown = 0;
        }

        @Override
        public void stop() {
            buddy.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity owner = buddy.getOwner();
            if (owner == null) return;
            buddy.getLookControl().setLookAt(owner);
            if (--recalcCooldown > 0) return;
            recalcCooldown = 10;
            double distSq = buddy.distanceToSqr(owner);
            // Beyond the run catch-up distance the dog paths at 1.35 speed; otherwise at normal
            // speed.
            double speed = distSq > buddy.runCatchupDistance * buddy.runCatchupDistance ? 1.35 : 1.0;
            // Within 2.15 * sqrt(6), about 5.3 blocks, the target is a spot 2.15 behind the owner
            // and 0.45 to the side chosen by id parity; farther away it paths straight to the
            // owner. Paths are renewed every 10 ticks.
            if (distSq < buddy.followDistance * buddy.followDistance * 6.0) {
                // Close by: aim for a spot just behind and beside the owner.
                // Farther away: path straight to the owner.
                Vec3 look = owner.getLookAngle();
                Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
                if (flatLook.lengthSqr() < 0.0001D) {
                    flatLook = new Vec3(0.0D, 0.0D, 1.0D);
                } else {
                    flatLook = flatLook.normalize();
                }
                Vec3 sideways = new Vec3(-flatLook.z, 0.0D, flatLook.x).scale((buddy.getId() % 2 == 0) ? 1.0D : -1.0D);
                Vec3 targetPos = owner.position().subtract(flatLook.scale(PERMANENT_FOLLOW_DISTANCE))
                        .add(sideways.scale(0.45D));
                buddy.getNavigation().moveTo(targetPos.x, targetPos.y, targetPos.z, speed);
            } else {
                buddy.getNavigation().moveTo(owner, speed);
            }
        }
    }

    /**
     * Leads toward guideTarget in GUIDE mode unless fetching or digging. Within 3 blocks (squared
     * 9) it announces arrival, ends guiding and wags; otherwise it repaths every 10 ticks at speed
     * 1.15.
     */
    private static class BuddyGuideGoal extends Goal {
        private final BuddyDogEntity buddy;
        private int recalcCooldown;

        BuddyGuideGoal(BuddyDogEntity buddy) {
            this.buddy = buddy;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return !buddy.isFetchingBall() && !buddy.isDigging() && buddy.getMode() == BuddyMode.GUIDE && buddy.guideTarget != null;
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
            if (buddy.blockPosition().distSqr(target) < 9.0) {
                ResourceLocator.announceArrivalIfResourceGuide(buddy, buddy.getOwner(), target);
                buddy.stopGuide();
                buddy.wagTail();
                return;
            }
            if (--recalcCooldown > 0) return;
            recalcCooldown = 10;
            buddy.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.15);
        }
    }

    /**
     * Random water-avoiding strolling at speed 0.8, allowed only while the dog is unbonded, and
     * stopped as soon as it gains an owner.
     */
    private static class StrayWanderGoal extends WaterAvoidingRandomStrollGoal {
        private final BuddyDogEntity buddy;

        StrayWanderGoal(BuddyDogEntity buddy, double speed) {
            super(buddy, speed);
            this.buddy = buddy;
        }

        @Override
        public boolean canUse() {
            return buddy.isUnbonded() && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            return buddy.isUnbonded() && super.canContinueToUse();
        }
    }
}
