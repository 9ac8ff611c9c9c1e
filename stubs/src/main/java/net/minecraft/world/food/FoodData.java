// Host stand-in for Minecraft's FoodData: a player's food level (0-20), full at the start.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
