/*
 * Checks how BuddyNamingManager pulls a name out of chat and counts down each player's naming
 * wait. The countdown moves only on the ticks of a started host.
 */
package com.valbetor.aibuddy.chat;

import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.HostTestSupport;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import standin.Host;

class BuddyNamingManagerTest {
    @Test
    void parseNameCandidateStripsLeadIns() {
        assertEquals("Sir Barks", BuddyNamingManager.parseNameCandidate("  I'll call you Sir Barks "));
        assertEquals("REX", BuddyNamingManager.parseNameCandidate("Your name is REX"));
        assertEquals("Max", BuddyNamingManager.parseNameCandidate("name it   Max"));
        assertEquals("Luna", BuddyNamingManager.parseNameCandidate("CALL HER Luna"));
        // A lead-in with nothing after it is kept whole rather than emptied.
        assertEquals("call you", BuddyNamingManager.parseNameCandidate("call you"));
        assertEquals("Biscuit", BuddyNamingManager.parseNameCandidate(" Biscuit "));
        assertEquals("", BuddyNamingManager.parseNameCandidate("   "));
    }

    /**
     * Trace: a wait of n ticks still holds after n-1 ticks and ends on tick n, so twoTicks
     * survives tick 1 and ends at tick 2. A second beginNaming replaces the first count of 1 with
     * 3, so replaced still waits after two ticks. cancel ends a wait at once.
     */
    @Test
    void namingCountsDownOnServerTicks() {
        // The mod registers the countdown on the server's ticks when the host starts it.
        Host host = HostTestSupport.start("Namer");
        UUID twoTicks = UUID.randomUUID();
        UUID oneTick = UUID.randomUUID();
        UUID replaced = UUID.randomUUID();
        UUID cancelled = UUID.randomUUID();
        BuddyNamingManager.beginNaming(twoTicks, 2);
        BuddyNamingManager.beginNaming(oneTick, 1);
        BuddyNamingManager.beginNaming(replaced, 1);
        BuddyNamingManager.beginNaming(replaced, 3);
        BuddyNamingManager.beginNaming(cancelled, 5);
        BuddyNamingManager.cancel(cancelled);
        assertFalse(BuddyNamingManager.isAwaitingName(cancelled));

        host.tick(1);
        assertTrue(BuddyNamingManager.isAwaitingName(twoTicks));
        assertFalse(BuddyNamingManager.isAwaitingName(oneTick));

        host.tick(1);
        assertFalse(BuddyNamingManager.isAwaitingName(twoTicks));
        assertTrue(BuddyNamingManager.isAwaitingName(replaced));

        host.tick(1);
        assertFalse(BuddyNamingManager.isAwaitingName(replaced));
    }
}
