// Host stand-in for Minecraft's FlyingPathNavigation: flies its mob straight toward a spot or an entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** A flyer closes the height as well. */
    @Override
    protected boolean hasReached(Vec3 goal) {
        double reach = reachDistance();
        return mob.distanceToSqr(goal) <= reach * reach;
    }
}
