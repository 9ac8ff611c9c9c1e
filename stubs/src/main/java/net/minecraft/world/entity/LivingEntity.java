// Host stand-in for Minecraft's LivingEntity: health, damage and death, attributes, hands, walking and riding.
package net.minecraft.world.entity;

import java.util.Map;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final double GRAVITY = 0.08;

    private final Map<Attribute, AttributeInstance> attributes;
    public float yBodyRot;
    public float yHeadRot;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private float speed;
    public int hurtTime;
    public int deathTime;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = FabricDefaultAttributeRegistry.get(type);
        attributes = (supplier != null ? supplier : createLivingAttributes().build()).createInstances();
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Minecraft's version adds many more attributes, such as jump strength, gravity and step
        // height; this stub has only these four, so getAttributeValue throws for any other unless
        // the type's registered supplier adds it.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.ARMOR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- Attributes ----

    /** The entity's instance of the attribute, or null if its type does not have it. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute + " on " + this);
        }
        return instance.getValue();
    }

    /** Armor points, from the armor attribute. */
    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    // ---- Health, damage, death ----

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(getMaxHealth(), health)));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    /** Takes the damage; at no health left the entity dies. False when it could not be hurt. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        hurtTime = 10;
        // The full amount comes off the health in this stub, unlike Minecraft, which first reduces
        // it by armor and ignores most hits during the invulnerability ticks after one lands.
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Dying: riders get off; the body is removed 20 ticks later. */
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        // Unlike Minecraft, dying in this stub drops no loot and no experience.
        dead = true;
        ejectPassengers();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove();
        }
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    public boolean canAttack(LivingEntity target) {
        return target != null && target != this && target.isAlive();
    }

    // ---- Body ----

    public boolean isBaby() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions() {
        return isBaby() ? super.getDimensions().scale(0.5F) : super.getDimensions();
    }

    @Override
    public float getViewYRot() {
        return yHeadRot;
    }

    /** A mob holds nothing in its hands here. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- Ticking and moving ----

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        if (level() instanceof ServerLevel serverLevel) {
            if (getRemainingFireTicks() > 0 && tickCount % 20 == 0) {
                hurtServer(serverLevel, new DamageSource(isInLava() ? "lava" : "onFire", null), isInLava() ? 4.0F : 1.0F);
            }
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                hurtServer(serverLevel, new DamageSource("drown", null), 2.0F);
            }
        }
        if (isAlive()) {
            double x = getX();
            double z = getZ();
            aiStep();
            walkAnimation.update((float) Math.sqrt((getX() - x) * (getX() - x) + (getZ() - z) * (getZ() - z)));
        }
    }

    /** One tick of movement: a jump if wanted, then travel by the walking input (or the rider's). */
    public void aiStep() {
        if (isPassenger()) {
            xxa = 0;
            zza = 0;
            return;
        }
        if (jumping) {
            if (isInWater() || isInLava()) {
                Vec3 motion = getDeltaMovement();
                setDeltaMovement(motion.x, motion.y + 0.04, motion.z);
            } else if (onGround()) {
                jumpFromGround();
            }
        }
        Vec3 input = new Vec3(xxa, yya, zza);
        if (getControllingPassenger() instanceof Player rider) {
            travelRidden(rider, input);
        } else {
            travel(input);
        }
        positionPassengers();
    }

    protected void travelRidden(Player rider, Vec3 input) {
        Vec3 ridden = getRiddenInput(rider, input);
        tickRidden(rider, ridden);
        setSpeed(getRiddenSpeed(rider));
        travel(ridden);
    }

    /** The walking input while a player steers; by default the entity's own. */
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        return input;
    }

    /** Turns the mount with its rider; by default it keeps its own heading. */
    protected void tickRidden(Player rider, Vec3 input) {
        yBodyRot = getYRot();
    }

    protected float getRiddenSpeed(Player rider) {
        return getSpeed();
    }

    /**
     * Walks by the input (x left, y up, z forward, relative to the yaw) at the current speed, then
     * falls by gravity unless it has none; without input the motion slows by friction.
     */
    public void travel(Vec3 input) {
        Vec3 motion = getDeltaMovement();
        double vx = motion.x;
        double vy = motion.y;
        double vz = motion.z;
        double length = Math.sqrt(input.x * input.x + input.z * input.z);
        if (length > 1.0E-7) {
            double scale = speed / Math.max(1.0, length);
            double yaw = Math.toRadians(getYRot());
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            vx = (input.x * cos - input.z * sin) * scale;
            vz = (input.z * cos + input.x * sin) * scale;
        }
        if (input.y != 0) {
            vy = input.y * speed;
        }
        setDeltaMovement(vx, vy, vz);
        move(MoverType.SELF, getDeltaMovement());
        motion = getDeltaMovement();
        // Ground friction is a flat 0.6 in this stub, while Minecraft multiplies the friction of
        // the block below by 0.91 (0.546 on most blocks) and moves entities in water or lava by
        // separate fluid rules.
        double friction = onGround() ? 0.6 : 0.91;
        double nextVy = isNoGravity() ? motion.y * 0.6 : (motion.y - GRAVITY) * 0.98;
        setDeltaMovement(motion.x * friction, nextVy, motion.z * friction);
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, getJumpPower(), motion.z);
        setOnGround(false);
    }

    protected float getJumpPower() {
        AttributeInstance strength = getAttribute(Attributes.JUMP_STRENGTH);
        return strength != null ? (float) strength.getValue() : 0.42F;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    // ---- Saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Each attribute's base value goes under its own key in this stub, unlike Minecraft, which
        // saves all attributes together as one list under "attributes", modifiers included.
        attributes.forEach((attribute, instance) -> output.putDouble("Attribute " + attribute.getId(), instance.getBaseValue()));
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        attributes.forEach((attribute, instance) ->
                instance.setBaseValue(input.getDoubleOr("Attribute " + attribute.getId(), instance.getBaseValue())));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}
