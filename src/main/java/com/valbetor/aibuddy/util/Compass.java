package com.valbetor.aibuddy.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Distance-and-direction phrases such as "12 blocks away - 6 east, 10 down", with no final
 * period. +X is east, +Y is up and +Z is south, as in ActionExecutor's resource breakdown.
 */
public final class Compass {
    private Compass() {
    }

    public static String describe(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        List<String> parts = new ArrayList<>();
        // Components that round to 0 are left out; when all of them do, the target is here.
        long eastWest = Math.round(Math.abs(dx));
        if (eastWest > 0) {
            parts.add(eastWest + " " + (dx > 0 ? "east" : "west"));
        }
        long upDown = Math.round(Math.abs(dy));
        if (upDown > 0) {
            parts.add(upDown + " " + (dy > 0 ? "up" : "down"));
        }
        long northSouth = Math.round(Math.abs(dz));
        if (northSouth > 0) {
            parts.add(northSouth + " " + (dz > 0 ? "south" : "north"));
        }
        if (parts.isEmpty()) {
            return "right here";
        }
        long distance = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        return distance + (distance == 1 ? " block" : " blocks") + " away - " + String.join(", ", parts);
    }
}
