// Host stand-in for Minecraft's PathNavigation: walks its mob straight toward a target.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z) {
        target = new Vec3(x, y, z);
        return true;
    }

    public boolean isInProgress() {
        return target != null;
    }

    public void stop() {
        target = null;
    }
}
