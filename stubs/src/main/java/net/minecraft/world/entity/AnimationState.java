// Host stand-in for Minecraft's AnimationState: the tick an animation started at, or stopped.
package net.minecraft.world.entity;

public class AnimationState {
    private static final int STOPPED = Integer.MIN_VALUE;

    private int startTick = STOPPED;

    public void start(int tickCount) {
        startTick = tickCount;
    }

    public void stop() {
        startTick = STOPPED;
    }

    public boolean isStarted() {
        return startTick != STOPPED;
    }

    public void animateWhen(boolean condition, int tickCount) {
        if (!condition) {
            stop();
        } else if (!isStarted()) {
            start(tickCount);
        }
    }

    /** Milliseconds since the start, at 20 ticks a second. */
    public long getTimeInMillis(float ageInTicks) {
        return isStarted() ? (long) ((ageInTicks - startTick) * 50.0F) : 0L;
    }

    public void copyFrom(AnimationState other) {
        startTick = other.startTick;
    }
}
