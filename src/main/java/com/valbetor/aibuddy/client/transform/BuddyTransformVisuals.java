/*
 * Tracks timed form-change animations per entity on the client: start records a target form and a
 * clock window, and sample reports eased progress until that window ends.
 */
package com.valbetor.aibuddy.client.transform;

import com.valbetor.aibuddy.entity.CompanionForm;
import com.valbetor.aibuddy.network.BuddyTransformPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-only registry of active form transitions.
 */
public final class BuddyTransformVisuals {
    private static final Map<Integer, Active> ACTIVE = new ConcurrentHashMap<>();

    private BuddyTransformVisuals() { }

    public record Sample(CompanionForm target, float progress) {
        public static final Sample NONE = new Sample(null, 0.0F);

        public boolean active() {
            return target != null;
        }
    }

    private record Active(CompanionForm target, long startedNanos, long durationNanos) { }

    public static void start(BuddyTransformPayload payload) {
        CompanionForm[] forms = CompanionForm.values();
        int ordinal = payload.targetFormOrdinal();

        // An ordinal outside the known forms is dropped without starting anything.
        if (ordinal < 0 || ordinal >= forms.length) {
            return;
        }

        // Duration is clamped to 8–100 ticks at 50 ms each, so 20 ticks becomes 1,000,000,000 ns,
        // which is one second; a new start for the same entity replaces the old one.
        int ticks = Math.max(8, Math.min(100, payload.durationTicks()));
        ACTIVE.put(payload.entityId(), new Active(
                forms[ordinal],
                System.nanoTime(),
                ticks * 50_000_000L
        ));
    }

    public static Sample sample(int entityId) {
        Active active = ACTIVE.get(entityId);

        if (active == null) {
            return Sample.NONE;
        }

        long elapsed = System.nanoTime() - active.startedNanos();
        if (elapsed >= active.durationNanos()) {
            // Finished entries are only cleared here, when they are next sampled.
            ACTIVE.remove(entityId);
            return Sample.NONE;
        }

        float raw = Math.max(0.0F, Math.min(1.0F, (float) elapsed / active.durationNanos()));
        // Smoothstep easing: raw 0.25 gives 0.15625, and raw 0.5 stays 0.5.
        float eased = raw * raw * (3.0F - 2.0F * raw);
        return new Sample(active.target(), eased);
    }
}
