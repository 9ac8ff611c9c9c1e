// Host stand-in for Minecraft's Goal: one behaviour of a mob, run by its GoalSelector while it can be used.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> newFlags) {
        flags.clear();
        flags.addAll(newFlags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    /** What a goal controls; two running goals never share a flag. */
    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
