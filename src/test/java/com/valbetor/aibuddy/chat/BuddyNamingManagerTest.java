package com.valbetor.aibuddy.chat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import org.junit.jupiter.api.Test;

class BuddyNamingManagerTest {
    @Test
    void parseNameCandidateStripsLeadIns() {
        assertEquals("Sir Barks", BuddyNamingManager.parseNameCandidate("  I'll call you Sir Barks "));
        assertEquals("REX", BuddyNamingManager.parseNameCandidate("Your name is REX"));
        assertEquals("Max", BuddyNamingManager.parseNameCandidate("name it   Max"));
        assertEquals("Luna", BuddyNamingManager.parseNameCandidate("CALL HER Luna"));
        assertEquals("call you", BuddyNamingManager.parseNameCandidate("call you"));
        assertEquals("Biscuit", BuddyNamingManager.parseNameCandidate(" Biscuit "));
        assertEquals("", BuddyNamingManager.parseNameCandidate("   "));
    }

    @Test
    void namingCountsDownOnServerTicks() {
        BuddyNamingManager.register();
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

        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(null);
        assertTrue(BuddyNamingManager.isAwaitingName(twoTicks));
        assertFalse(BuddyNamingManager.isAwaitingName(oneTick));

        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(null);
        assertFalse(BuddyNamingManager.isAwaitingName(twoTicks));
        assertTrue(BuddyNamingManager.isAwaitingName(replaced));

        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(null);
        assertFalse(BuddyNamingManager.isAwaitingName(replaced));
    }
}
