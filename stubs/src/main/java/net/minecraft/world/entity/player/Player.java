// Host stand-in for Minecraft's Player: a named living entity with an inventory, item cooldowns and food; the host
// sets where it stands and looks.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();

    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** The host's player plays in survival. */
    public boolean isCreative() {
        return false;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    /** A player looks where its yaw points. */
    @Override
    public float getViewYRot() {
        return getYRot();
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    /** A dead player stays in the world until it respawns. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
