/*
 * A tamed family dog that follows its family, helps the owner's digging buddy, hunts food animals
 * and carries their drops back to the owner. Its looks, puppy status and a few flags live in
 * synced entity data as enum ordinals, which are saved and reloaded under fixed keys. On the
 * server, each tick runs a family-manager check every 40 ticks, then dig assist, then the
 * hunt-and-loot steps, then an occasional visit to the buddy. The dig-assist flag and the prey,
 * loot and target fields are shared with FamilyFollowGoal, which stands down while any of them is
 * set. Feeding an adult raises its trust toward 3.
 */
package com.valbetor.aibuddy.family;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyCollarColor;
import com.valbetor.aibuddy.customization.BuddyFurColor;
import com.valbetor.aibuddy.customization.BuddyFurPattern;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BuddyFamilyDogEntity extends TamableAnimal {
    /**
     * Appearance fields hold enum ordinals, not enums; each get...Visual reader clamps the number
     * into range, so a bad saved or synced value maps to the first or last constant instead of
     * throwing.
     */
    private static final EntityDataAccessor<Integer> DATA_BREED = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FUR_COLOR = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FUR_PATTERN = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COLLAR_COLOR = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.INT);
    /**
     * Set by wagTail and cleared by tick when wagTicks counts down to 0.
     */
    private static final EntityDataAccessor<Boolean> DATA_TAIL_WAG = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Marks a puppy: it follows the nearest adult family dog, gains no trust from feeding and
     * skips the buddy visits in tick.
     */
    private static final EntityDataAccessor<Boolean> DATA_FAMILY_PUPPY = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * initializePuppy stores at least 1 here; 0 is the value for adults and for saves without the
     * key.
     */
    private static final EntityDataAccessor<Integer> DATA_PUPPY_ORDER = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACCESSORY = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.INT);
    /**
     * Recomputed every server tick by updateFamilyDigAssist; while true, hunting is skipped and
     * the follow goal cannot run.
     */
    private static final EntityDataAccessor<Boolean> DATA_DIGGING_ASSIST = SynchedEntityData.defineId(BuddyFamilyDogEntity.class, EntityDataSerializers.BOOLEAN);

    /** Ticks: more than one, so the item's own tick never brings it to 0 while the dog holds it. */
    private static final int CARRIED_LOOT_PICKUP_DELAY = 10;
    /**
     * Started by wagTail only if not already running, and stopped when the wag countdown reaches
     * 0.
     */
    public final AnimationState tailWagAnimationState = new AnimationState();
    /**
     * Ranges from 0 to 3, with 3 meaning settled; it is not synced, only saved under FamilyTrust.
     */
    private int familyTrust;
    /**
     * Remaining wag ticks; wagTail only ever lengthens it.
     */
    private int wagTicks;
    /**
     * Set to 200 ticks after a buddy visit so visits stay rare.
     */
    private int socialCooldown;
    /**
     * The animal being hunted; it stays set after death until the drop search has run once.
     */
    private LivingEntity familyPrey;
    /**
     * Last known prey position, used as the drop-search center once the prey is dead.
     */
    private Vec3 lastFamilyHuntPos;
    /**
     * Counts ticks after the prey is seen dead; the drop search waits until 12 ticks have passed.
     */
    private int familyLootWaitTicks;
    /**
     * The item held at the mouth; while set, every hunt-and-loot tick only carries it to the
     * owner.
     */
    private ItemEntity carriedFamilyLoot;
    /**
     * Ticks until the next prey scan, reset to a random 20 to 40.
     */
    private int familyHuntScanCooldown;
    /**
     * Ticks until the next path request toward the owner while carrying loot.
     */
    private int familyLootPathCooldown;

    public BuddyFamilyDogEntity(EntityType<? extends BuddyFamilyDogEntity> type, Level level) {
        super(type, level);
        // Lets the path navigator plan routes through water, which FloatGoal then swims along.
        getNavigation().setCanFloat(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The parent data must be defined first; the defaults below are what a new dog shows until
        // initializeFor, initializePuppy, setFamilyAppearance or a save load changes them.
        super.defineSynchedData(builder);
        builder.define(DATA_BREED, BuddyBreed.GOLDEN.ordinal());
        builder.define(DATA_FUR_COLOR, BuddyFurColor.CREAM.ordinal());
        builder.define(DATA_FUR_PATTERN, BuddyFurPattern.FACE_PATCH.ordinal());
        builder.define(DATA_COLLAR_COLOR, BuddyCollarColor.PURPLE.ordinal());
        builder.define(DATA_TAIL_WAG, false);
        builder.define(DATA_FAMILY_PUPPY, false);
        builder.define(DATA_PUPPY_ORDER, 0);
        builder.define(DATA_ACCESSORY, BuddyAccessory.BANDANA.ordinal());
        builder.define(DATA_DIGGING_ASSIST, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; FloatGoal at 0 keeps the dog afloat above everything else.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Told to sit, the dog stays put in its sitting pose: no follow, stroll or attack moves it.
        this.goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        // Following shares priority 1 with sitting, but its canUse and canContinueToUse return
        // false while sitting, so the two never compete.
        this.goalSelector.addGoal(1, new FamilyFollowGoal(this));
        // Chases at 1.22 speed and, with the true flag, keeps chasing a target it cannot see; it
        // acts on targets set here by the hunt code as well as by the target goals.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.22D, true));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.80D));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        // Picks up whatever hurt the owner or whatever the owner hurt; canAttack filters both.
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // Breeding yields no offspring; puppies are set up through initializePuppy instead.
        return null;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Refuses null, the owner and any tamed animal, including other family dogs and other
        // players' pets; everything else goes to the vanilla rules.
        if (target == null || isOwnedBy(target)) {
            return false;
        }
        if (target instanceof TamableAnimal tame && tame.isTame()) {
            return false;
        }
        return super.canAttack(target);
    }

    /**
     * Matches exact raw and cooked meats plus rotten flesh; any other item is not food to this
     * dog.
     */
    public boolean isFood(ItemStack stack) {
        Item item = stack.getItem();
        return item == Items.BEEF || item == Items.COOKED_BEEF
                || item == Items.PORKCHOP || item == Items.COOKED_PORKCHOP
                || item == Items.CHICKEN || item == Items.COOKED_CHICKEN
                || item == Items.MUTTON || item == Items.COOKED_MUTTON
                || item == Items.RABBIT || item == Items.COOKED_RABBIT
                || item == Items.ROTTEN_FLESH;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the owner gets the feed and sit handling; other players fall through to the parent.
        if (isOwnedBy(player)) {
            if (isFood(stack)) {
                // Effects run only on the server, while both sides return SUCCESS so the hand
                // swings without doing the work twice.
                if (!level().isClientSide()) {
                    if (!player.isCreative()) {
                        stack.shrink(1);
                    }
                    heal(3.0F);
                    if (isFamilyPuppy()) {
                        wagTail(90);
                        spawnFamilyHearts(2);
                    } else {
                        // Trust caps at 3. Example: trust 2 fed becomes 3 with oldTrust below 3,
                        // giving 7 hearts; feeding again at 3 gives 3 hearts.
                        int oldTrust = familyTrust;
                        familyTrust = Math.min(3, familyTrust + 1);
                        wagTail(70);
                        spawnFamilyHearts(familyTrust >= 3 && oldTrust < 3 ? 7 : 3);
                        if (player instanceof ServerPlayer serverPlayer) {
                            BuddyFamilyManager.syncFamilySnapshot(serverPlayer, this);
                            if (familyTrust < 3) {
                                serverPlayer.sendSystemMessage(Component.literal(getDisplayName().getString() + " is getting comfortable with the family. (" + familyTrust + "/3)"));
                            } else {
                                serverPlayer.sendSystemMessage(Component.literal(getDisplayName().getString() + " trusts the family now. The family is settled."));
                            }
                        }
                    }
                }
                return InteractionResult.SUCCESS;
            }
            // An empty hand toggles sitting; a held item that is not food falls through to the
            // parent.
            if (stack.isEmpty()) {
                if (!level().isClientSide()) {
                    setOrderedToSit(!isOrderedToSit());
                    wagTail(45);
                }
                return InteractionResult.SUCCESS;
            }
        }
        return super.mobInteract(player, hand);
    }

    public void initializeFor(ServerPlayer owner, String name) {
        // Tames, stops despawning, stands up and shows the name; trust and appearance are left as
        // they are.
        tame(owner);
        setPersistenceRequired();
        setOrderedToSit(false);
        setCustomName(Component.literal(name));
        setCustomNameVisible(true);
        wagTail(100);
    }

    /**
     * A puppy starts fully trusted, with no accessory and an order of at least 1 (0 or -4 becomes
     * 1); an age of -12000 makes it a baby that counts up toward adulthood, while the puppy flag
     * stays set.
     */
    public void initializePuppy(ServerPlayer owner, String name, int order, BuddyBreed breed, BuddyFurColor fur, BuddyFurPattern pattern, BuddyCollarColor collar) {
        tame(owner);
        setPersistenceRequired();
        setOrderedToSit(false);
        setCustomName(Component.literal(name));
        setCustomNameVisible(true);
        familyTrust = 3;
        entityData.set(DATA_FAMILY_PUPPY, true);
        entityData.set(DATA_PUPPY_ORDER, Math.max(1, order));
        entityData.set(DATA_BREED, breed.ordinal());
        entityData.set(DATA_FUR_COLOR, fur.ordinal());
        entityData.set(DATA_FUR_PATTERN, pattern.ordinal());
        entityData.set(DATA_COLLAR_COLOR, collar.ordinal());
        entityData.set(DATA_ACCESSORY, BuddyAccessory.NONE.ordinal());
        setAge(-12000);
        wagTail(140);
    }

    public boolean isFamilyPuppy() {
        return entityData.get(DATA_FAMILY_PUPPY);
    }

    public int getPuppyOrder() {
        return entityData.get(DATA_PUPPY_ORDER);
    }

    public void setFamilyAppearance(BuddyBreed breed, BuddyFurColor fur, BuddyFurPattern pattern, BuddyCollarColor collar, BuddyAccessory accessory) {
        entityData.set(DATA_BREED, breed.ordinal());
        entityData.set(DATA_FUR_COLOR, fur.ordinal());
        entityData.set(DATA_FUR_PATTERN, pattern.ordinal());
        entityData.set(DATA_COLLAR_COLOR, collar.ordinal());
        entityData.set(DATA_ACCESSORY, accessory.ordinal());
    }

    public void spawnFamilyHearts(int count) {
        if (level() instanceof ServerLevel serverLevel) {
            // Works only on the server level and sends at least one heart, so a count of 0 still
            // shows one; the spread is 0.35 by 0.30 by 0.35 blocks.
            serverLevel.sendParticles(ParticleTypes.HEART, getX(), getY() + 1.0, getZ(), Math.max(1, count), 0.35, 0.30, 0.35, 0.06);
        }
    }

    public int getFamilyTrust() {
        return familyTrust;
    }

    public void setFamilyTrustForRecall(int trust) {
        // Example: 5 becomes 3 and -1 becomes 0.
        familyTrust = Mth.clamp(trust, 0, 3);
    }

    public boolean isFamilySettled() {
        return familyTrust >= 3;
    }

    public boolean isHelpingDig() {
        return entityData.get(DATA_DIGGING_ASSIST);
    }

    public BuddyBreed getBreedVisual() {
        BuddyBreed[] values = BuddyBreed.values();
        // Example: a stored 99 gives the last constant and -2 gives the first.
        return values[Mth.clamp(entityData.get(DATA_BREED), 0, values.length - 1)];
    }

    public BuddyFurColor getFurColorVisual() {
        BuddyFurColor[] values = BuddyFurColor.values();
        return values[Mth.clamp(entityData.get(DATA_FUR_COLOR), 0, values.length - 1)];
    }

    public BuddyFurPattern getFurPatternVisual() {
        BuddyFurPattern[] values = BuddyFurPattern.values();
        return values[Mth.clamp(entityData.get(DATA_FUR_PATTERN), 0, values.length - 1)];
    }

    public BuddyCollarColor getCollarColorVisual() {
        BuddyCollarColor[] values = BuddyCollarColor.values();
        return values[Mth.clamp(entityData.get(DATA_COLLAR_COLOR), 0, values.length - 1)];
    }

    public BuddyAccessory getAccessoryVisual() {
        BuddyAccessory[] values = BuddyAccessory.values();
        return values[Mth.clamp(entityData.get(DATA_ACCESSORY), 0, values.length - 1)];
    }

    public boolean isTailWagging() {
        return entityData.get(DATA_TAIL_WAG);
    }

    public void wagTail(int ticks) {
        // Keeps the longer of the current and requested wag, so 100 ticks left and wagTail(45)
        // stays at 100; the animation is not restarted while running.
        wagTicks = Math.max(wagTicks, ticks);
        entityData.set(DATA_TAIL_WAG, true);
        if (!tailWagAnimationState.isStarted()) {
            tailWagAnimationState.start(tickCount);
        }
    }

    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide()) {
            LivingEntity ownerEntity = getOwner();
            // Every 40 ticks the manager must accept this dog; if not, it is discarded and the
            // tick returns at once so nothing runs on a removed entity.
            if (ownerEntity instanceof ServerPlayer owner && tickCount % 40 == 0) {
                if (!BuddyFamilyManager.isCanonicalOrClaim(owner, this)) {
                    discard();
                    return;
                }
                BuddyFamilyManager.syncFamilySnapshot(owner, this);
            }
            // Dig assist runs first because the hunt step reads the flag it sets this tick.
            updateFamilyDigAssist();
            updateFamilyHuntAndLoot();
        }

        // The countdown runs on both sides and clears the flag and the animation together when it
        // reaches 0.
        if (wagTicks > 0) {
            wagTicks--;
            if (wagTicks == 0) {
                entityData.set(DATA_TAIL_WAG, false);
                tailWagAnimationState.stop();
            }
        }

        if (socialCooldown > 0) {
            socialCooldown--;
        }

        // Buddy visits need the server side, a tame adult that is standing and an expired
        // cooldown.
        if (!level().isClientSide() && isTame() && !isOrderedToSit() && !isFamilyPuppy() && socialCooldown <= 0) {
            LivingEntity owner = getOwner();
            if (owner instanceof ServerPlayer player) {
                LivingEntity buddy = AIBuddyMod.findBuddyFor(player, 24.0D);
                // A squared distance between 9 and 196 means 3 to 14 blocks; with a 1-in-160 roll
                // per tick, visits happen about once every 8 seconds of eligible time, then the
                // 200-tick cooldown applies.
                if (buddy instanceof BuddyCompanion && distanceToSqr(buddy) > 9.0D && distanceToSqr(buddy) < 196.0D && getRandom().nextInt(160) == 0) {
                    getNavigation().moveTo(buddy, 0.95D);
                    wagTail(80);
                    if (getRandom().nextInt(3) == 0) {
                        spawnFamilyHearts(2);
                    }
                    socialCooldown = 200;
                }
            }
        }
    }

    private void updateFamilyDigAssist() {
        LivingEntity ownerEntity = getOwner();
        // With no online owner or while sitting, the flag is cleared so hunting and following can
        // resume.
        if (!(ownerEntity instanceof ServerPlayer player) || isOrderedToSit()) {
            entityData.set(DATA_DIGGING_ASSIST, false);
            return;
        }

        LivingEntity primary = AIBuddyMod.findBuddyFor(player, 64.0D);
        // Assists only a BuddyDogEntity within 64 blocks that reports it is digging.
        if (primary instanceof BuddyDogEntity buddy && buddy.isDigging()) {
            entityData.set(DATA_DIGGING_ASSIST, true);
            // Dropping the target keeps melee and hunting from pulling the dog away from the dig.
            setTarget(null);
            // 5.0 squared is about 2.24 blocks; farther away it walks over, and closer it stops
            // and helps every 10 ticks, wagging on a 1-in-5 roll.
            if (distanceToSqr(buddy) > 5.0D) {
                getNavigation().moveTo(buddy, 1.12D);
            } else {
                getNavigation().stop();
                if (tickCount % 10 == 0) {
                    buddy.acceptFamilyDigAssist();
                    if (getRandom().nextInt(5) == 0) {
                        wagTail(25);
                    }
                }
            }
            return;
        }

        entityData.set(DATA_DIGGING_ASSIST, false);
    }

    private void updateFamilyHuntAndLoot() {
        // Runs as a chain where each step may return early: adopt the combat target as prey, carry
        // loot, track or search prey, then scan for new prey.
        if (entityData.get(DATA_DIGGING_ASSIST) || isOrderedToSit()) {
            return;
        }

        LivingEntity ownerEntity = getOwner();
        // With no online owner in the same level, all hunt state is frozen as it is.
        if (!(ownerEntity instanceof ServerPlayer owner) || owner.level() != level()) {
            return;
        }

        // A food animal picked as a target by another goal becomes prey, so its drops are fetched
        // too.
        if (familyPrey == null && getTarget() instanceof Animal combatFood && isFoodAnimalTarget(combatFood)) {
            familyPrey = combatFood;
            lastFamilyHuntPos = combatFood.position();
            familyLootWaitTicks = 0;
        }

        if (carriedFamilyLoot != null) {
            // The item may have been picked up, merged or despawned; the reference is dropped and
            // nothing else runs this tick.
            if (!carriedFamilyLoot.isAlive()) {
                carriedFamilyLoot = null;
                return;
            }
            holdFamilyLootAtMouth(carriedFamilyLoot);
            // 5.76 is 2.4 blocks squared; the item is placed 0.45 blocks along the owner's look,
            // 0.25 above their feet, with a small upward pop and no pickup delay so the owner can
            // grab it at once.
            if (distanceToSqr(owner) <= 5.76D) {
                Vec3 drop = owner.position().add(owner.getLookAngle().scale(0.45D));
                carriedFamilyLoot.setPickUpDelay(0);
                carriedFamilyLoot.setPos(drop.x, owner.getY() + 0.25D, drop.z);
                carriedFamilyLoot.setDeltaMovement(0.0D, 0.08D, 0.0D);
                carriedFamilyLoot = null;
                wagTail(70);
            } else if (--familyLootPathCooldown <= 0) {
                familyLootPathCooldown = 8;
                getNavigation().moveTo(owner, 1.22D);
            }
            return;
        }

        if (familyPrey != null) {
            // While the prey lives, the target is reasserted so other goals clearing it do not end
            // the hunt.
            if (familyPrey.isAlive()) {
                lastFamilyHuntPos = familyPrey.position();
                if (getTarget() != familyPrey) {
                    setTarget(familyPrey);
                }
                return;
            }

            setTarget(null);
            // The check uses the value before increment, so the dog returns for 12 ticks and
            // searches on the 13th tick after seeing the prey dead.
            if (familyLootWaitTicks++ < 12) {
                return;
            }

            Vec3 center = lastFamilyHuntPos != null ? lastFamilyHuntPos : position();
            // A 6 by 4 by 6 box around the last prey position, or the dog's own position if none
            // was recorded.
            AABB drops = new AABB(center.x - 3.0D, center.y - 2.0D, center.z - 3.0D, center.x + 3.0D, center.y + 2.0D, center.z + 3.0D);
            List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class, drops, item -> item.isAlive()
                    && familyDropPriority(item) < 99);
            ItemEntity best = null;
            int priority = 99;
            // Strict less-than keeps the first item found among equal priorities, and meat (0)
            // always beats by-products (1).
            for (ItemEntity item : items) {
                int p = familyDropPriority(item);
                if (p < priority) {
                    priority = p;
                    best = item;
                }
            }
            if (best != null) {
                carriedFamilyLoot = best;
                // A short pick-up delay, renewed each tick the dog holds the item, stops it being
                // collected while it is carried. Delivery and die() reset it to 0; once the dog
                // stops holding it for any other reason (sitting, removal, the owner leaving the
                // level) it runs out, so the item never stays locked.
                best.setPickUpDelay(CARRIED_LOOT_PICKUP_DELAY);
                familyLootPathCooldown = 0;
                wagTail(60);
            }
            // Hunt state is cleared whether or not loot was found, so a failed search returns the
            // dog to scanning.
            familyPrey = null;
            lastFamilyHuntPos = null;
            familyLootWaitTicks = 0;
            return;
        }

        // Scans only with no target, every 20 to 40 ticks, since nextInt(21) gives 0 to 20.
        if (getTarget() == null && --familyHuntScanCooldown <= 0) {
            familyHuntScanCooldown = 20 + getRandom().nextInt(21);
            LivingEntity primary = AIBuddyMod.findBuddyFor(owner, 48.0D);
            // Joins the buddy's hunt within 48 blocks if its target is a live food animal; the
            // hunt position is filled in next tick by the live-prey branch.
            if (primary instanceof Mob buddyMob && buddyMob.getTarget() instanceof Animal shared && shared.isAlive() && isFoodAnimalTarget(shared)) {
                familyPrey = shared;
                setTarget(shared);
                return;
            }
            // Alone it hunts only adult chickens and rabbits within 10 blocks of its bounding box.
            List<Animal> prey = level().getEntitiesOfClass(Animal.class, getBoundingBox().inflate(10.0D), animal -> animal.isAlive() && !animal.isBaby() && isAutonomousFoodPrey(animal));
            if (prey.isEmpty()) {
                return;
            }
            Animal nearest = prey.get(0);
            for (Animal candidate : prey) {
                // Ties keep the earlier animal in the list.
                if (distanceToSqr(candidate) < distanceToSqr(nearest)) {
                    nearest = candidate;
                }
            }
            familyPrey = nearest;
            lastFamilyHuntPos = nearest.position();
            familyLootWaitTicks = 0;
            setTarget(nearest);
            wagTail(35);
        }
    }

    private static boolean isAutonomousFoodPrey(Animal animal) {
        // Compares only the registry path, so an entity type from any namespace with the path
        // chicken or rabbit also matches.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath();
        return "chicken".equals(path) || "rabbit".equals(path);
    }

    /**
     * A wider set than the scan list, used when joining the buddy's hunt or adopting a combat
     * target.
     */
    private static boolean isFoodAnimalTarget(Animal animal) {
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath();
        return switch (path) {
            case "chicken", "rabbit", "cow", "pig", "sheep" -> true;
            default -> false;
        };
    }

    private static int familyDropPriority(ItemEntity item) {
        // Returns 0 for meats, 1 for feathers and rabbit by-products and 99 to exclude; like the
        // entity checks, the namespace is ignored.
        String path = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath();
        return switch (path) {
            case "chicken", "cooked_chicken",
                    "rabbit", "cooked_rabbit",
                    "beef", "cooked_beef",
                    "porkchop", "cooked_porkchop",
                    "mutton", "cooked_mutton" -> 0;
            case "feather", "rabbit_hide", "rabbit_foot" -> 1;
            default -> 99;
        };
    }

    private void holdFamilyLootAtMouth(ItemEntity item) {
        Vec3 look = getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        // When the dog looks nearly straight up or down, the flat look has almost no length, so a
        // fixed +Z direction is used instead of normalizing a near-zero vector.
        if (flat.lengthSqr() < 0.0001D) {
            flat = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            flat = flat.normalize();
        }
        // The mouth point is 0.45 blocks ahead and 52% of the dog's height up.
        Vec3 mouth = position().add(flat.scale(0.45D)).add(0.0D, getBbHeight() * 0.52D, 0.0D);
        item.setPickUpDelay(CARRIED_LOOT_PICKUP_DELAY);
        item.setPos(mouth.x, mouth.y, mouth.z);
        // Zeroing velocity each tick keeps gravity from building up while the item is held.
        item.setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void die(DamageSource source) {
        // A carried item is released with no pickup delay and a small upward pop before the parent
        // handles death.
        if (carriedFamilyLoot != null && carriedFamilyLoot.isAlive()) {
            carriedFamilyLoot.setPickUpDelay(0);
            carriedFamilyLoot.setDeltaMovement(0.0D, 0.06D, 0.0D);
            carriedFamilyLoot = null;
        }
        super.die(source);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("FamilyTrust", familyTrust);
        output.putInt("FamilyBreed", entityData.get(DATA_BREED));
        output.putInt("FamilyFur", entityData.get(DATA_FUR_COLOR));
        output.putInt("FamilyPattern", entityData.get(DATA_FUR_PATTERN));
        output.putInt("FamilyCollar", entityData.get(DATA_COLLAR_COLOR));
        output.putBoolean("FamilyPuppy", entityData.get(DATA_FAMILY_PUPPY));
        output.putInt("PuppyOrder", entityData.get(DATA_PUPPY_ORDER));
        output.putInt("FamilyAccessory", entityData.get(DATA_ACCESSORY));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys fall back to the same defaults as defineSynchedData; trust is clamped to 0
        // to 3.
        familyTrust = Mth.clamp(input.getInt("FamilyTrust").orElse(0), 0, 3);
        entityData.set(DATA_BREED, input.getInt("FamilyBreed").orElse(BuddyBreed.GOLDEN.ordinal()));
        entityData.set(DATA_FUR_COLOR, input.getInt("FamilyFur").orElse(BuddyFurColor.CREAM.ordinal()));
        entityData.set(DATA_FUR_PATTERN, input.getInt("FamilyPattern").orElse(BuddyFurPattern.FACE_PATCH.ordinal()));
        entityData.set(DATA_COLLAR_COLOR, input.getInt("FamilyCollar").orElse(BuddyCollarColor.PURPLE.ordinal()));
        entityData.set(DATA_FAMILY_PUPPY, input.getBooleanOr("FamilyPuppy", false));
        entityData.set(DATA_PUPPY_ORDER, input.getInt("PuppyOrder").orElse(0));
        // The default accessory depends on the puppy flag read just above, so the puppy line must
        // be read first.
        entityData.set(DATA_ACCESSORY, input.getInt("FamilyAccessory").orElse(entityData.get(DATA_FAMILY_PUPPY) ? BuddyAccessory.NONE.ordinal() : BuddyAccessory.BANDANA.ordinal()));
    }

    /**
     * Claims only the MOVE flag, so looking around can still run alongside following.
     */
    private static final class FamilyFollowGoal extends Goal {
        private final BuddyFamilyDogEntity dog;

        FamilyFollowGoal(BuddyFamilyDogEntity dog) {
            this.dog = dog;
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * A puppy follows the nearest adult family dog of the same owner within 32 blocks;
         * otherwise the dog follows a buddy within 64 blocks in the same level, and failing that
         * the owner, who may be null.
         */
        private LivingEntity target() {
            LivingEntity owner = dog.getOwner();
            if (owner instanceof ServerPlayer player) {
                if (dog.isFamilyPuppy()) {
                    List<BuddyFamilyDogEntity> adults = dog.level().getEntitiesOfClass(BuddyFamilyDogEntity.class, dog.getBoundingBox().inflate(32.0D),
                            other -> other != dog && other.isOwnedBy(player) && !other.isFamilyPuppy());
                    BuddyFamilyDogEntity mom = adults.stream().min(Comparator.comparingDouble(dog::distanceToSqr)).orElse(null);
                    if (mom != null) {
                        return mom;
                    }
                }
                LivingEntity buddy = AIBuddyMod.findBuddyFor(player, 64.0D);
                if (buddy instanceof BuddyCompanion && buddy.level() == dog.level()) {
                    return buddy;
                }
                return owner;
            }
            return owner;
        }

        @Override
        public boolean canUse() {
            LivingEntity target = target();
            // Yields to sitting, digging, combat, carrying and hunting.
            if (target == null || dog.isOrderedToSit() || dog.isHelpingDig() || dog.getTarget() != null || dog.carriedFamilyLoot != null || dog.familyPrey != null) {
                return false;
            }
            LivingEntity owner = dog.getOwner();
            // The dog starts following once farther than 12 blocks from the owner or 4.5 from a
            // dog or buddy, and keeps going until within 8 or 2.8 blocks.
            return dog.distanceToSqr(target) > (target == owner ? 144.0D : 20.25D);
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = target();
            if (target == null || dog.isOrderedToSit() || dog.isHelpingDig() || dog.getTarget() != null || dog.carriedFamilyLoot != null || dog.familyPrey != null) {
                return false;
            }
            LivingEntity owner = dog.getOwner();
            return dog.distanceToSqr(target) > (target == owner ? 64.0D : 7.84D);
        }

        @Override
        public void tick() {
            // The target is chosen again each tick, so a puppy switches to whichever adult is
            // nearest.
            LivingEntity target = target();
            if (target != null) {
                dog.getNavigation().moveTo(target, 1.03D);
            }
        }

        @Override
        public void stop() {
            dog.getNavigation().stop();
        }
    }
}
