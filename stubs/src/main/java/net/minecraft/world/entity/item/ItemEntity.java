// Host stand-in for Minecraft's ItemEntity: an item stack lying in the world; it falls, and a player who walks
// over it picks it up once its pickup delay has run out (32767 never runs out).
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    /** The stack is held in a field; nothing is synched. */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) {
            motion = new Vec3(motion.x, motion.y - 0.04, motion.z);
        }
        setDeltaMovement(motion);
        // Unlike Minecraft, nothing here floats the item in water or lava or merges it with nearby
        // stacks of the same item.
        move(MoverType.SELF, motion);
        motion = getDeltaMovement();
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
        if (!level().isClientSide()) {
            if (++age >= LIFETIME) {
                discard();
                return;
            }
            if (pickupDelay == 0) {
                givePlayersNearby();
            }
        }
    }

    private void givePlayersNearby() {
        AABB box = getBoundingBox();
        AABB reach = new AABB(box.minX - 1.0, box.minY - 0.5, box.minZ - 1.0, box.maxX + 1.0, box.maxY + 0.5, box.maxZ + 1.0);
        for (Player player : level().getEntitiesOfClass(Player.class, reach, Player::isAlive)) {
            player.getInventory().add(item);
            if (item.isEmpty()) {
                discard();
                return;
            }
        }
    }

    /** Damage destroys the item. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any hit removes it here, while Minecraft's item has 5 health and only goes when that
        // runs out.
        discard();
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Saves a flat id and count, unlike Minecraft's nested item stack with its components.
        Identifier id = BuiltInRegistries.ITEM.getKey(item.getItem());
        if (id != null) {
            output.putString("Item", id.toString());
        }
        output.putInt("Count", item.getCount());
        output.putInt("PickupDelay", pickupDelay);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        Item kind = input.getString("Item").map(Identifier::parse).map(BuiltInRegistries.ITEM::getValue).orElse(null);
        item = kind == null ? ItemStack.EMPTY : new ItemStack(kind, input.getIntOr("Count", 1));
        pickupDelay = input.getIntOr("PickupDelay", 0);
        age = input.getIntOr("Age", 0);
    }
}
