// Host stand-in for Minecraft's GoalSelector: each tick stops goals that cannot go on, starts usable ones by
// priority where their flags are free or held by a goal of lower priority, and ticks those running.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Goal.Flag, Entry> lockedFlags = new EnumMap<>(Goal.Flag.class);

    /** Adds a goal; a lower priority number wins. Goals of equal priority keep the order they were added in. */
    public void addGoal(int priority, Goal goal) {
        int index = 0;
        while (index < entries.size() && entries.get(index).priority <= priority) {
            index++;
        }
        entries.add(index, new Entry(priority, goal));
    }

    public void tick() {
        for (Entry entry : entries) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                stop(entry);
            }
        }
        for (Entry entry : entries) {
            if (!entry.running && canTakeFlags(entry) && entry.goal.canUse()) {
                for (Goal.Flag flag : entry.goal.getFlags()) {
                    Entry holder = lockedFlags.get(flag);
                    if (holder != null) {
                        stop(holder);
                    }
                    lockedFlags.put(flag, entry);
                }
                entry.running = true;
                entry.goal.start();
            }
        }
        for (Entry entry : entries) {
            if (entry.running) {
                entry.goal.tick();
            }
        }
    }

    private boolean canTakeFlags(Entry entry) {
        for (Goal.Flag flag : entry.goal.getFlags()) {
            Entry holder = lockedFlags.get(flag);
            if (holder != null && holder.priority <= entry.priority) {
                return false;
            }
        }
        return true;
    }

    private void stop(Entry entry) {
        entry.running = false;
        for (Goal.Flag flag : entry.goal.getFlags()) {
            lockedFlags.remove(flag, entry);
        }
        entry.goal.stop();
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
