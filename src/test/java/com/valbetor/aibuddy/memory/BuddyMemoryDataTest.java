/*
 * Checks BuddyMemoryData without a host. Named locations are keyed by their trimmed, lower-cased
 * name in insertion order, fromJson falls back to an empty memory on bad input, and JSON keeps the
 * saved fields while dropping the resource-target ones.
 */
package com.valbetor.aibuddy.memory;

import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.util.ResourceTarget;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class BuddyMemoryDataTest {
    @Test
    void rememberLocationReplacesIgnoringCaseAndMovesToEnd() {
        BuddyMemoryData memory = BuddyMemoryData.empty();
        NamedLocation first = new NamedLocation("overworld", 1, 2, 3, 1L);
        NamedLocation mine = new NamedLocation("overworld", 4, 5, 6, 2L);
        NamedLocation second = new NamedLocation("overworld", 7, 8, 9, 3L);
        memory.rememberLocation("Home ", first);
        memory.rememberLocation("mine", mine);
        memory.rememberLocation("  home", second);
        // Remembering "home" again removes the old entry and appends the new one, so the keys go
        // from home, mine to mine, home.
        assertEquals(List.of("mine", "home"), List.copyOf(memory.locations.keySet()));
        // Lookups also trim and ignore case, and a null name gives null instead of throwing.
        assertSame(second, memory.findLocation(" HOME "));
        assertSame(mine, memory.findLocation("Mine"));
        assertNull(memory.findLocation("cave"));
        assertNull(memory.findLocation(null));
    }

    @Test
    void fromJsonNeverReturnsNull() {
        // Null, blank, the JSON literal null, malformed text and a bare number each give an empty
        // memory.
        for (String json : new String[] {null, "", "  ", "null", "{broken", "42"}) {
            BuddyMemoryData memory = BuddyMemoryData.fromJson(json);
            assertNotNull(memory, String.valueOf(json));
            assertTrue(memory.locations.isEmpty());
        }
    }

    @Test
    void jsonKeepsSavedFieldsButNotTransientOnes() {
        BuddyMemoryData memory = BuddyMemoryData.empty();
        memory.currentGoal = "build a barn";
        memory.rememberLocation("Base", new NamedLocation("overworld", 1, 64, 3, 5L));
        memory.currentResourceTarget = new ResourceTarget("iron", "overworld", new BlockPos(1, 2, 3), null,
                4, true, 10.0, 1, 2, 3);
        // Both fields are set to non-default values, so their absence after the round trip cannot
        // come from defaults alone.
        memory.resourceArrivalAnnounced = true;

        String json = memory.toJson();
        assertFalse(json.contains("currentResourceTarget"));
        assertFalse(json.contains("resourceArrivalAnnounced"));
        BuddyMemoryData back = BuddyMemoryData.fromJson(json);
        assertEquals("build a barn", back.currentGoal);
        assertEquals(64.0, back.findLocation("base").y);
        assertNull(back.currentResourceTarget);
        assertFalse(back.resourceArrivalAnnounced);
    }
}
