/*
 * Holds the persistent record for one buddy: owner, name, form, mode, memory, appearance, voice
 * settings, personality levels, family state and bond points. It moves this record to and from
 * JSON with Gson. fresh builds a record from the field defaults. fromJson parses a save, falls
 * back to fresh on blank, null or unparsable input, fills in null fields, runs the schema-version
 * migrations in ascending order, and then clamps the numeric fields. sanitizeName checks
 * naming-screen input on its own, while addBondPoints and bondLevel maintain and read the 0–1000
 * bond meter.
 */
package com.valbetor.aibuddy.entity;

import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyCollarColor;
import com.valbetor.aibuddy.customization.BuddyFurColor;
import com.valbetor.aibuddy.customization.BuddyFurPattern;
import com.valbetor.aibuddy.customization.BuddyVoice;
import com.valbetor.aibuddy.memory.BuddyMemoryData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;
import java.util.UUID;

public class BuddyIdentity {
    /**
     * The builder sets no options, so toJson leaves out null fields, and static fields such as
     * this one and the blocked-word list are not serialized.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Every construction assigns a new random UUID, including the one in fresh. fromJson replaces
     * it with the saved value whenever the JSON contains one.
     */
    public UUID persistentId = UUID.randomUUID();
    public UUID ownerUUID;
    public String name = "Buddy";
    public CompanionForm currentForm = CompanionForm.DOG;
    public BuddyMode mode = BuddyMode.FOLLOW;
    public BuddyMemoryData memory = BuddyMemoryData.empty();
    public boolean hasChosenName = false;
    public boolean onboardingComplete = false;
    // Opt-in per buddy; defaults off.
    public boolean addressOwnerAsMaster = false;
    // Callouts when an animal is spotted. On by default.
    public boolean animalCalloutsEnabled = true;

    // Chasing wildlife — its own toggle, separate from animal callouts. On by default.
    public boolean animalDistractionsEnabled = true;

    // Appearance customization.
    public BuddyBreed breed = BuddyBreed.LABRADOR;
    public BuddyFurColor furColor = BuddyFurColor.CLASSIC;
    public BuddyFurPattern furPattern = BuddyFurPattern.SADDLE;
    public BuddyCollarColor collarColor = BuddyCollarColor.RED;
    public BuddyAccessory accessory = BuddyAccessory.NONE;

    public BuddyVoice voice = BuddyVoice.TROY;
    /**
     * Personality levels range from 0 to 4, which fromJson enforces through clampLevel; 2 is the
     * midpoint.
     */
    public int playfulness = 2;
    public int curiosity = 2;
    public int bravery = 2;
    public int talkativeness = 2;
    /**
     * fromJson keeps this value within 0.5–1.15.
     */
    public float voiceVolume = 1.0F;

    // Migration anchor: older saves deserialize with a lower version and are
    // migrated in fromJson; fresh identities start at the current version.
    public int customizationSchemaVersion = 7;

    public boolean voiceInputEnabled = true;
    public boolean spokenRepliesEnabled = true;
    public boolean showVoiceTranscript = true;

    public boolean familyMateIntroduced = false;
    public String familyMateName = "Luna";
    public boolean familyLitterCreated = false;
    public int familyLitterSize = 0;
    public FamilyRecallState familyMateRecall;
    /**
     * The array always has three slots. fromJson resizes an array of any other length back to
     * three, and the version-7 step clamps familyLitterSize to 0–3 to match.
     */
    public FamilyRecallState[] familyPuppyRecall = new FamilyRecallState[3];

    /**
     * Holds the identity and appearance of one family member, used for the mate and for each puppy
     * slot. Its appearance defaults differ from the buddy's own defaults.
     */
    public static final class FamilyRecallState {
        public UUID entityUUID;
        public String name;
        public int trust;
        public int age;
        public BuddyBreed breed = BuddyBreed.GOLDEN;
        public BuddyFurColor fur = BuddyFurColor.CREAM;
        public BuddyFurPattern pattern = BuddyFurPattern.FACE_PATCH;
        public BuddyCollarColor collar = BuddyCollarColor.PURPLE;
        public BuddyAccessory accessory = BuddyAccessory.NONE;
    }

    // Toggle for the digging behaviour. On by default.
    public boolean diggingEnabled = true;

    // Bond meter (0–1000); the companion levels up at 25/75/150/300.
    public int bondPoints = 0;

    /**
     * Only owner, name and form are set here. Everything else, including a new random
     * persistentId, comes from the field initializers. Every failing path in fromJson returns
     * this.
     */
    public static BuddyIdentity fresh(UUID ownerUUID, String name) {
        BuddyIdentity identity = new BuddyIdentity();
        identity.ownerUUID = ownerUUID;
        identity.name = name;
        identity.currentForm = CompanionForm.DOG;
        return identity;
    }

    // Cheap substring screen for the crudest words. Not a full profanity filter.
    private static final String[] BLOCKED_NAME_SUBSTRINGS = {
        "fuck", "shit", "bitch", "nigger", "nigga", "cunt", "rape", "nazi", "hitler"
    };

    /**
     * Validate and normalise a buddy name from the naming screen. Returns the
     * trimmed, whitespace-collapsed name, or {@code null} when it shouldn't be
     * accepted (empty, too long, illegal characters, or a blocked word).
     */
    public static String sanitizeName(String raw) {
        if (raw == null) {
            return null;
        }

        // Section-sign codes and control characters are removed before any length or pattern
        // check, so both checks see only what remains.
        StringBuilder strippedBuilder = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);

            // Strip Minecraft formatting section-code sequences (e.g. §a, §l).
            // The following character is discarded too so the whole code is removed.
            if (c == '\u00A7') {
                // Skipping the next character also removes the code letter. If the section sign is
                // the last character, i moves past the end and the loop just exits.
                i++;
                continue;
            }

            // Strip non-printable / control characters.
            if (Character.isISOControl(c)) {
                continue;
            }

            strippedBuilder.append(c);
        }

        String stripped = strippedBuilder.toString();
        // Example: "  Max  §aRex " loses §a, trims to "Max  Rex" and collapses to "Max Rex" (7
        // characters), which passes.
        String trimmed = stripped.trim().replaceAll("\\s+", " ");
        if (trimmed.isEmpty() || trimmed.length() > 16) {
            return null;
        }
        // Only Unicode letters, digits, space, apostrophe, underscore and hyphen are allowed. A
        // single '.' or '!' rejects the whole name.
        if (!trimmed.matches("[\\p{L}\\p{N} '_-]+")) {
            return null;
        }
        // The root locale makes lowercasing independent of the system locale. The check finds a
        // blocked word anywhere inside the name, not only as a whole word.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        for (String blocked : BLOCKED_NAME_SUBSTRINGS) {
            if (lower.contains(blocked)) {
                return null;
            }
        }
        return trimmed;
    }

    public static int clampLevel(int value) {
        // For example, 7 becomes 4 and -1 becomes 0.
        return Math.max(0, Math.min(4, value));
    }

    /** Add bond points (clamped to 0–1000). No-op for non-positive amounts. */
    public void addBondPoints(int amount) {
        // Because of this early return, the method can never lower the points.
        if (amount <= 0) {
            return;
        }
        // Example: at 990 points, adding 25 stops at 1000.
        bondPoints = Math.max(0, Math.min(1000, bondPoints + amount));
    }

    /** The bond level 0–4 from the current bond points. */
    public int bondLevel() {
        // Thresholds are checked from the highest down, so the first match wins. For example, 80
        // points gives level 2 and 1000 gives 4.
        if (bondPoints >= 300) {
            return 4;
        }
        if (bondPoints >= 150) {
            return 3;
        }
        if (bondPoints >= 75) {
            return 2;
        }
        if (bondPoints >= 25) {
            return 1;
        }
        return 0;
    }

    public String toJson() {
        // Every public instance field is written, including memory and the family recall states,
        // so any new public field becomes part of the save format.
        return GSON.toJson(this);
    }

    public static BuddyIdentity fromJson(String json, UUID fallbackOwner, String fallbackName) {
        if (json == null || json.isBlank()) {
            return fresh(fallbackOwner, fallbackName);
        }

        try {
            // Gson fills an instance that already holds the field defaults, so fields missing from
            // the JSON keep their initializer values. An explicit JSON null still overwrites a
            // field with null.
            BuddyIdentity parsed = GSON.fromJson(json, BuddyIdentity.class);
            if (parsed == null) {
                return fresh(fallbackOwner, fallbackName);
            }
            // The values filled in here match the field initializers, so a repaired save matches a
            // fresh record.
            if (parsed.memory == null) {
                parsed.memory = BuddyMemoryData.empty();
            }
            if (parsed.currentForm == null) {
                parsed.currentForm = CompanionForm.DOG;
            }
            if (parsed.mode == null) {
                parsed.mode = BuddyMode.FOLLOW;
            }

            // Older saves deserialize null enum fields (and missing floats default
            // to 0.0) — backfill defaults.
            if (parsed.breed == null) {
                parsed.breed = BuddyBreed.LABRADOR;
            }
            if (parsed.furColor == null) {
                parsed.furColor = BuddyFurColor.CLASSIC;
            }
            if (parsed.furPattern == null) {
                parsed.furPattern = BuddyFurPattern.SADDLE;
            }
            if (parsed.collarColor == null) {
                parsed.collarColor = BuddyCollarColor.RED;
            }
            if (parsed.accessory == null) {
                parsed.accessory = BuddyAccessory.NONE;
            }
            if (parsed.voice == null) {
                parsed.voice = BuddyVoice.TROY;
            }
            // The version steps are separate ifs in ascending order, so a version-1 save runs
            // every one of them. Steps 2 and 3 leave the version unchanged, step 4 raises it to 4,
            // and the later steps carry it up to 7.
            if (parsed.customizationSchemaVersion < 2) {
                parsed.voiceInputEnabled = true;
                parsed.spokenRepliesEnabled = true;
                parsed.showVoiceTranscript = true;
            }
            if (parsed.customizationSchemaVersion < 3) {
                // Force-enable digging once for older saves.
                parsed.diggingEnabled = true;
            }
            if (parsed.customizationSchemaVersion < 4) {
                parsed.bondPoints = Math.max(0, parsed.bondPoints);
                parsed.customizationSchemaVersion = 4;
            }
            // Older saves are reset to the default plain address.
            if (parsed.customizationSchemaVersion < 5) {
                parsed.addressOwnerAsMaster = false;
                parsed.customizationSchemaVersion = 5;
            }
            if (parsed.customizationSchemaVersion < 6) {
                // Only a null or blank mate name is reset to the default.
                if (parsed.familyMateName == null || parsed.familyMateName.isBlank()) {
                    parsed.familyMateName = "Luna";
                }
                parsed.customizationSchemaVersion = 6;
            }
            if (parsed.customizationSchemaVersion < 7) {
                if (parsed.familyPuppyRecall == null || parsed.familyPuppyRecall.length != 3) {
                    parsed.familyPuppyRecall = new FamilyRecallState[3];
                }
                parsed.familyLitterSize = Math.max(0, Math.min(3, parsed.familyLitterSize));
                parsed.customizationSchemaVersion = 7;
            }
            // This runs for every save, whatever its version, and keeps the existing entries. For
            // example, a two-element array keeps both and leaves the third slot null, and a
            // five-element array keeps only the first three.
            if (parsed.familyPuppyRecall == null || parsed.familyPuppyRecall.length != 3) {
                FamilyRecallState[] migrated = parsed.familyPuppyRecall;
                parsed.familyPuppyRecall = new FamilyRecallState[3];
                if (migrated != null) {
                    System.arraycopy(migrated, 0, parsed.familyPuppyRecall, 0, Math.min(3, migrated.length));
                }
            }
            // These final clamps run on every parsed save, not only on migrated ones.
            parsed.bondPoints = Math.max(0, Math.min(1000, parsed.bondPoints));
            parsed.playfulness = clampLevel(parsed.playfulness);
            parsed.curiosity = clampLevel(parsed.curiosity);
            parsed.bravery = clampLevel(parsed.bravery);
            parsed.talkativeness = clampLevel(parsed.talkativeness);
            // A volume of zero or less is treated as missing and set to 1.0 before clamping to
            // 0.5–1.15. For example, 0.3 becomes 0.5 and 2.0 becomes 1.15.
            parsed.voiceVolume = Math.max(0.5F, Math.min(1.15F, parsed.voiceVolume <= 0.0F ? 1.0F : parsed.voiceVolume));

            return parsed;
        } catch (RuntimeException ignored) {
            return fresh(fallbackOwner, fallbackName);
        }
    }
}
