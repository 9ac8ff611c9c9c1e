/*
 * Checks how BuddyAction.parseOrNull reads free-form action words: case, outer spaces and a hyphen
 * in place of a space are ignored, while unknown, empty, null or run-together words give null.
 */
package com.valbetor.aibuddy.action;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BuddyActionTest {
    @Test
    void parseOrNullAcceptsLooseSpellings() {
        assertEquals(BuddyAction.WAG_TAIL, BuddyAction.parseOrNull(" wag tail "));
        assertEquals(BuddyAction.ROLL_OVER, BuddyAction.parseOrNull("roll-over"));
        assertEquals(BuddyAction.SCAN_HOSTILE_MOBS, BuddyAction.parseOrNull("Scan hostile-mobs"));
        assertEquals(BuddyAction.STOP, BuddyAction.parseOrNull("STOP"));
        // The words must stay apart: "wagtail" with no gap between them is not WAG_TAIL.
        assertNull(BuddyAction.parseOrNull("wagtail"));
        assertNull(BuddyAction.parseOrNull("fetch"));
        assertNull(BuddyAction.parseOrNull(""));
        assertNull(BuddyAction.parseOrNull(null));
    }
}
