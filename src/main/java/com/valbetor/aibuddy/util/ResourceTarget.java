package com.valbetor.aibuddy.util;

import net.minecraft.core.BlockPos;

/**
 * A located resource for the guide-to-find flow.
 */
public record ResourceTarget(
        String resource,
        String dimensionKey,
        BlockPos orePosition,
        /** Reachable spot the buddy paths to, or null when no safe approach
         *  position exists near the ore. */
        BlockPos approachPosition,
        int clusterSize,
        /** Whether the ore cluster has at least one face open to air. */
        boolean exposed,
        /** Player-to-ore distance in blocks. */
        double distance,
        double dx,
        double dy,
        double dz
) {
    /**
     * True exactly when an approach position exists; an exposed ore with no safe standing spot is
     * still unreachable.
     */
    public boolean reachable() {
        return approachPosition != null;
    }
}
