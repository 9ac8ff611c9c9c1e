package com.valbetor.aibuddy.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.serialization.Codec;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * One-active-Buddy-per-owner registry.
 *
 * <p>Keeps one record per owner (keyed by the owner's UUID string) describing
 * which Buddy identity that owner has, where it was last seen, and whether it
 * is waiting to respawn after a death.
 *
 * <p>Stored as {@link SavedData} in the overworld's data storage, so the same
 * object is shared across every dimension lookup and one owner's Buddy is found
 * exactly once regardless of which dimension it currently lives in.
 */
public class BuddyOwnershipRegistry extends SavedData {
    /**
     * Default Gson with no adapters. Entry has a no-arg constructor, so fields missing from stored
     * JSON keep their initializers (form DOG, active true).
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * The whole registry round-trips through one JSON string. fromJson never throws, so unreadable
     * saved data loads as an empty registry instead of failing the load.
     */
    public static final Codec<BuddyOwnershipRegistry> CODEC = Codec.STRING.xmap(
            BuddyOwnershipRegistry::fromJson, BuddyOwnershipRegistry::toJson);

    /**
     * The id "aibuddy"/"buddy_ownership" is the storage key. Changing it makes existing saved
     * registries unreachable. The no-arg constructor is used when nothing is stored yet.
     */
    public static final SavedDataType<BuddyOwnershipRegistry> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("aibuddy", "buddy_ownership"),
            BuddyOwnershipRegistry::new,
            CODEC,
            DataFixTypes.LEVEL);

    /** One owner's Buddy record. Public, all-default fields so Gson's reflective handling is reliable here. */
    public static class Entry {
        public String buddyIdentityUUID;
        /**
         * Stored as the enum constant's name, so renaming a CompanionForm constant changes how
         * existing entries read back.
         */
        public String form = CompanionForm.DOG.name();
        public String dimensionKey;
        public double x, y, z;
        public boolean active = true;
        /** Full {@link BuddyIdentity} serialized (see {@link BuddyIdentity#toJson()}) - what the respawn logic rebuilds from. */
        public String fullIdentityJson;
        public boolean pendingRespawn;
        /**
         * Absolute game time. The respawn poll compares it with the overworld's game time.
         */
        public long respawnAtGameTime;
        public String deathDimensionKey;
        public double deathX, deathY, deathZ;
        public long deathGameTime;
        public String deathCause;
    }

    /**
     * Keys are owner UUID strings. pendingRespawnOwners skips any key that does not parse as a
     * UUID.
     */
    public Map<String, Entry> owners = new HashMap<>();

    /** Per-owner (stored as the owner's UUID string, same convention as {@link #owners}) flag: a "first meeting" Buddy has already been spawned for this owner. Never cleared. */
    public Set<String> firstMeetingSpawned = new HashSet<>();

    /** Per-owner (same UUID-string convention) flag marking that onboarding has been completed. Never cleared. */
    public Set<String> onboardingComplete = new HashSet<>();

    /**
     * Always uses the overworld's storage, whatever level the caller is in, so every dimension
     * sees the same instance.
     */
    public static BuddyOwnershipRegistry get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Also true while a respawn is pending, because recordDeath keeps active set.
     */
    public boolean hasActiveOwner(UUID owner) {
        Entry e = owners.get(owner.toString());
        return e != null && e.active;
    }

    /** Which Buddy identity this owner is meant to have (active OR pending-respawn), or {@code null} if none recorded. */
    public UUID identityFor(UUID owner) {
        Entry e = owners.get(owner.toString());
        if (e == null || e.buddyIdentityUUID == null) {
            return null;
        }
        // A stored identity that is not a valid UUID reads as null, the same as having no record.
        try {
            return UUID.fromString(e.buddyIdentityUUID);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public void recordActive(UUID owner, UUID buddyIdentity, CompanionForm form,
                             String dimensionKey, double x, double y, double z) {
        // Creates the entry on first use. An existing entry keeps its death fields and
        // pendingRespawn flag, which this method does not touch.
        Entry e = owners.computeIfAbsent(owner.toString(), k -> new Entry());
        e.buddyIdentityUUID = buddyIdentity.toString();
        e.form = form.name();
        e.dimensionKey = dimensionKey;
        e.x = x;
        e.y = y;
        e.z = z;
        e.active = true;
        setDirty();
    }

    /**
     * Overload that also stores the full {@link BuddyIdentity} - called from
     * {@link #syncIfBonded} so respawn logic has it available.
     */
    public void recordActive(UUID owner, BuddyIdentity identity, CompanionForm form,
                             String dimensionKey, double x, double y, double z) {
        // Delegating first guarantees the entry exists, so the lookup below always finds it.
        recordActive(owner, identity.persistentId, form, dimensionKey, x, y, z);
        Entry e = owners.get(owner.toString());
        if (e != null) {
            e.fullIdentityJson = identity.toJson();
            setDirty();
        }
    }

    /** Record a death: marks pending respawn, targeted at {@code respawnAtGameTime} (see {@link BuddyRespawnManager}). Keeps {@code active} true and the same {@code buddyIdentityUUID} so the respawn logic can rebuild from {@code fullIdentityJson}. */
    public void recordDeath(UUID owner, BuddyIdentity fullIdentity, String dimensionKey,
                            double x, double y, double z, long gameTime, String cause, long respawnAtGameTime) {
        // A later death overwrites the earlier one's data. Only the latest death is kept.
        Entry e = owners.computeIfAbsent(owner.toString(), k -> new Entry());
        e.buddyIdentityUUID = fullIdentity.persistentId.toString();
        e.fullIdentityJson = fullIdentity.toJson();
        e.active = true;
        e.pendingRespawn = true;
        e.respawnAtGameTime = respawnAtGameTime;
        e.deathDimensionKey = dimensionKey;
        e.deathX = x;
        e.deathY = y;
        e.deathZ = z;
        e.deathGameTime = gameTime;
        e.deathCause = cause;
        setDirty();
    }

    /** Every owner whose Buddy is currently pending respawn (gametime-independent - the per-owner respawn tick decides if it's actually time yet). */
    public List<UUID> pendingRespawnOwners() {
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<String, Entry> e : owners.entrySet()) {
            if (e.getValue().pendingRespawn) {
                try {
                    out.add(UUID.fromString(e.getKey()));
                } catch (IllegalArgumentException ignored) {
                    // non-UUID key: skip it
                }
            }
        }
        return out;
    }

    public Entry getEntry(UUID owner) {
        return owners.get(owner.toString());
    }

    /**
     * An owner with no entry is a no-op and does not mark the data dirty.
     */
    public void clearPendingRespawn(UUID owner) {
        Entry e = owners.get(owner.toString());
        if (e != null) {
            e.pendingRespawn = false;
            setDirty();
        }
    }

    public boolean hasHadFirstMeetingSpawn(UUID owner) {
        return firstMeetingSpawned.contains(owner.toString());
    }

    public void markFirstMeetingSpawned(UUID owner) {
        // Set.add returns false for an owner already present, so repeat calls do not mark the data
        // dirty.
        if (firstMeetingSpawned.add(owner.toString())) {
            setDirty();
        }
    }

    /** True once onboarding has been marked complete for this owner (see {@link #markOnboardingComplete}). */
    public boolean hasCompletedOnboarding(UUID owner) {
        return onboardingComplete.contains(owner.toString());
    }

    /** Idempotent - same convention as {@link #markFirstMeetingSpawned}. */
    public void markOnboardingComplete(UUID owner) {
        if (onboardingComplete.add(owner.toString())) {
            setDirty();
        }
    }

    /** Refreshes/creates this owner's Buddy entry from the Buddy's current state. No-op for companions without an owner. */
    public static void syncIfBonded(BuddyCompanion companion) {
        UUID owner = companion.getOwnerUUID();
        if (owner == null) {
            return;
        }
        LivingEntity entity = companion.asEntity();
        // Client-side copies are skipped. Only a server level can reach the registry.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (level.getServer() == null) {
            return;
        }
        BuddyOwnershipRegistry registry = get(level.getServer());
        registry.recordActive(owner, companion.getIdentity(), companion.getForm(),
                BuddyDogEntity.dimensionKeyOf(level), entity.getX(), entity.getY(), entity.getZ());
    }

    // Serialization: the whole registry is stored as one Gson JSON string (wrapped by Codec.STRING).

    private static final class Snapshot {
        Map<String, Entry> owners;
        Set<String> firstMeetingSpawned;
        Set<String> onboardingComplete;
    }

    private static String toJson(BuddyOwnershipRegistry data) {
        Snapshot s = new Snapshot();
        // The snapshot holds the live collections, so serialization sees the current state.
        s.owners = data.owners;
        s.firstMeetingSpawned = data.firstMeetingSpawned;
        s.onboardingComplete = data.onboardingComplete;
        return GSON.toJson(s);
    }

    private static BuddyOwnershipRegistry fromJson(String json) {
        BuddyOwnershipRegistry reg = new BuddyOwnershipRegistry();
        if (json == null || json.isBlank()) {
            return reg;
        }
        try {
            Snapshot s = GSON.fromJson(json, Snapshot.class);
            // A parse with no owners map is not treated as this format. It falls through to the
            // older top-level layout.
            if (s != null && s.owners != null) {
                reg.owners = s.owners;
                reg.firstMeetingSpawned = s.firstMeetingSpawned != null ? s.firstMeetingSpawned : new HashSet<>();
                // Missing field in the saved data? fall back to an empty set.
                reg.onboardingComplete = s.onboardingComplete != null ? s.onboardingComplete : new HashSet<>();
                return reg;
            }
        } catch (RuntimeException ignored) {
            // Fall through to try the older format (owners map directly at the top level).
        }
        // Older format: the owners map at the top level with no Snapshot wrapper; the flag sets stay empty.
        try {
            Map<String, Entry> legacy = GSON.fromJson(json,
                    new TypeToken<Map<String, Entry>>() {}.getType());
            if (legacy != null) {
                reg.owners = legacy;
            }
        } catch (RuntimeException ignored) {
            // Malformed data - fall back to an empty registry rather than crashing the server load.
        }
        return reg;
    }
}
