/*
 * Checks how BuddyOwnershipRegistry persists. Data is encoded to JSON text and decoded back, data
 * written with only an identity field is read with defaults, input that is not JSON gives an empty
 * registry, and the registry survives a real world restart. decode wraps the text in a
 * JsonPrimitive, because the codec stores the whole registry as one JSON string value.
 */
package com.valbetor.aibuddy.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonPrimitive;
import com.valbetor.aibuddy.HostTestSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import standin.Host;

class BuddyOwnershipRegistryTest {
    private static BuddyOwnershipRegistry decode(String json) {
        return BuddyOwnershipRegistry.CODEC.decodeJson(new JsonPrimitive(json));
    }

    @Test
    void codecRoundTripsAndReadsOlderOrBrokenData() {
        UUID owner = UUID.randomUUID();
        BuddyIdentity identity = BuddyIdentity.fresh(owner, "Rex");
        BuddyOwnershipRegistry registry = new BuddyOwnershipRegistry();
        registry.recordActive(owner, identity, CompanionForm.BIRD, "minecraft:the_nether", 1.5, 70, -3);
        // The death is recorded after the active position, but entry.z stays -3 below, so
        // recordDeath's coordinates do not overwrite the entry's position.
        registry.recordDeath(owner, identity, "minecraft:the_nether", 2, 71, -4, 500L, "lava", 1700L);
        registry.markOnboardingComplete(owner);

        // encodeJson yields a string primitive, whose text is fed back through decode.
        BuddyOwnershipRegistry read = decode(BuddyOwnershipRegistry.CODEC.encodeJson(registry).getAsString());
        BuddyOwnershipRegistry.Entry entry = read.getEntry(owner);
        assertEquals(identity.persistentId, read.identityFor(owner));
        assertEquals("BIRD", entry.form);
        assertEquals(-3, entry.z);
        assertEquals("lava", entry.deathCause);
        assertEquals(identity.toJson(), entry.fullIdentityJson);
        // After recordDeath, the owner is the only one listed as pending a respawn.
        assertEquals(java.util.List.of(owner), read.pendingRespawnOwners());
        assertTrue(read.hasCompletedOnboarding(owner));
        // No first-meeting spawn was recorded, so the flag reads false.
        assertFalse(read.hasHadFirstMeetingSpawn(owner));

        // An entry holding only buddyIdentityUUID still resolves the identity and counts as an
        // active owner; its form falls back to DOG.
        BuddyOwnershipRegistry legacy = decode("{\"" + owner + "\": {\"buddyIdentityUUID\": \"" + identity.persistentId + "\"}}");
        assertEquals(identity.persistentId, legacy.identityFor(owner));
        assertEquals("DOG", legacy.getEntry(owner).form, "missing fields keep their defaults");
        assertTrue(legacy.hasActiveOwner(owner));
        assertTrue(legacy.onboardingComplete.isEmpty());
        // Broken input decodes to an empty registry instead of throwing.
        assertTrue(decode("{not json").owners.isEmpty());
        assertTrue(decode("").owners.isEmpty());
    }

    @Test
    void registryOutlivesARestartOfTheWorld() throws Exception {
        Path dir = Files.createTempDirectory("aibuddy-registry");
        Host host = Host.start(dir.resolve("world"), dir.resolve("config"), "I4Registry");
        host.tickMillis = 0;
        // Summoning by command is enough to create the owner's registry entry.
        assertTrue(HostTestSupport.run(host, "/buddy summon").contains("has arrived!"));
        UUID owner = host.player().getUUID();
        UUID identity = BuddyOwnershipRegistry.get(host.server).identityFor(owner);
        assertNotNull(identity);

        host = HostTestSupport.restart(host, dir.resolve("world"));
        try {
            BuddyOwnershipRegistry again = BuddyOwnershipRegistry.get(host.server);
            assertEquals(identity, again.identityFor(owner));
            assertEquals("DOG", again.getEntry(owner).form);
            assertTrue(again.hasActiveOwner(owner));
        } finally {
            // The restarted host is stopped even when an assertion fails.
            host.stop();
        }
    }
}
