// Host stand-in for Minecraft's Mob: a living entity run by goals, with navigation, move and look controls,
// an attack target, a persistence flag and a leash.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity {
    private static final double LEASH_SLACK = 4.0;
    private static final double LEASH_BREAK = 10.0;

    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    protected LookControl lookControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private Entity leashHolder;
    private BlockPos savedLeashKnot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        lookControl = new LookControl(this);
        navigation = createNavigation(level);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    /** Where subclasses add their goals to goalSelector and targetSelector. */
    protected void registerGoals() {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /**
     * In this stub the flag is only saved and loaded, with no despawning to read it; in Minecraft
     * it keeps the mob from despawning.
     */
    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    /** Walking mobs step up whole blocks here, in place of jumping up them. */
    @Override
    public float maxUpStep() {
        // Minecraft's mobs step 0.6 blocks by default, from the step height attribute, and jump to
        // climb full blocks.
        return 1.0F;
    }

    // ---- Thinking ----

    @Override
    public void aiStep() {
        if (!level().isClientSide()) {
            serverAiStep();
        }
        super.aiStep();
    }

    /** Targets, goals, navigation, then the controls that turn the mob and set its walking input. */
    protected void serverAiStep() {
        jumping = false;
        if (target != null && !target.isAlive()) {
            target = null;
        }
        tickLeash();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    /** Hits the target with the mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // No knockback or enchantment effects follow the hit in this stub, unlike Minecraft's Mob.
        boolean hurt = target.hurtServer(level, new DamageSource("mob", this), damage);
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    // ---- Interaction ----

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    /** A player's right-click; mobs that react to it override this. */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- Leash ----

    public Entity getLeashHolder() {
        return leashHolder;
    }

    public void setLeashedTo(Entity holder, boolean broadcast) {
        // The broadcast flag is ignored in this stub; Minecraft sends the leash change to clients
        // when it is true.
        leashHolder = holder;
        savedLeashKnot = null;
    }

    public void removeLeash() {
        leashHolder = null;
        savedLeashKnot = null;
    }

    /** A leashed mob beyond the slack walks back within it; too far, or holder gone, and the leash drops. */
    private void tickLeash() {
        if (savedLeashKnot != null && level() instanceof ServerLevel serverLevel) {
            leashHolder = LeashFenceKnotEntity.getOrCreateKnot(serverLevel, savedLeashKnot);
            savedLeashKnot = null;
        }
        if (leashHolder == null) {
            return;
        }
        if (!leashHolder.isAlive() || leashHolder.level() != level() || distanceTo(leashHolder) > LEASH_BREAK) {
            removeLeash();
            return;
        }
        double distance = distanceTo(leashHolder);
        if (distance > LEASH_SLACK) {
            double keep = (LEASH_SLACK - 1.0) / distance;
            navigation.moveTo(leashHolder.getX() + (getX() - leashHolder.getX()) * keep, getY(),
                    leashHolder.getZ() + (getZ() - leashHolder.getZ()) * keep, 1.0);
        }
    }

    // ---- Saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (leashHolder instanceof LeashFenceKnotEntity knot) {
            BlockPos pos = knot.getPos();
            output.putInt("LeashX", pos.getX());
            output.putInt("LeashY", pos.getY());
            output.putInt("LeashZ", pos.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        if (input.getInt("LeashX").isPresent()) {
            savedLeashKnot = new BlockPos(input.getIntOr("LeashX", 0), input.getIntOr("LeashY", 0), input.getIntOr("LeashZ", 0));
        }
    }
}
