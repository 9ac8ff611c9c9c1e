// Host stand-in for Minecraft's FoodData: a player's food level (0-20), full at the start.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    /** Host use: how hungry the player is. */
    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }
}
