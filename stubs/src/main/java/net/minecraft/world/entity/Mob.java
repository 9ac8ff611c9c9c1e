// Host stand-in for Minecraft's Mob: a living entity that moves by navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation;

    protected Mob(Level level) {
        super(level);
        this.navigation = new PathNavigation(this);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }
}
