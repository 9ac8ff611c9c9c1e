/*
 * Checks Compass.describe: the distance is rounded, then parts follow as east/west, up/down,
 * north/south, with north as negative z. For example, (6, -10, 0) is about 11.7 blocks, so it
 * gives 12.
 */
package com.valbetor.aibuddy.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CompassTest {
    @Test
    void describeGivesDistanceAndDirections() {
        assertEquals("12 blocks away - 6 east, 10 down", Compass.describe(0, 0, 0, 6, -10, 0));
        assertEquals("5 blocks away - 3 west, 4 north", Compass.describe(10, 64, 10, 7, 64, 6));
        assertEquals("3 blocks away - 3 up, 1 south", Compass.describe(0, 0, 0, 0.2, 3, 0.6));
        assertEquals("1 block away - 1 south", Compass.describe(0, 0, 0, 0, 0, 1));
        assertEquals("5 blocks away - 5 east", Compass.describe(0, 0, 0, 5, 0.3, -0.4));
        assertEquals("right here", Compass.describe(1, 2, 3, 1.4, 1.6, 3.4));
    }
}
