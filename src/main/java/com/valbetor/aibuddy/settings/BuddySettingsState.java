/*
 * A flat, Gson-serializable copy of a buddy's settings that the server sends to the client as
 * JSON. from reads the buddy's identity, its form and the config into a new instance. toJson turns
 * that instance into the snapshot payload text, and fromJson rebuilds it on the receiving side.
 */
package com.valbetor.aibuddy.settings;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyIdentity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BuddySettingsState {
    /**
     * Because this field is static, Gson leaves it out of the serialized fields.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public String name;
    public String form;
    public String breed;
    public String fur;
    public String pattern;
    public String collar;
    public String accessory;
    public String voice;
    public float voiceVolume;
    public int playfulness;
    public int curiosity;
    public int bravery;
    public int talkativeness;
    public boolean addressOwnerAsMaster;
    public boolean animalCalloutsEnabled;
    public boolean animalDistractionsEnabled;
    public boolean diggingEnabled;
    public boolean voiceInputEnabled;
    public boolean spokenRepliesEnabled;
    public boolean showVoiceTranscript;
    /**
     * This comes from the shared config, not the buddy's identity, so it reflects the server-wide
     * voice switch rather than a per-buddy choice.
     */
    public boolean cloudVoiceEnabled;
    /**
     * from never sets this, so every snapshot built there carries this fixed label.
     */
    public String pushToTalkLabel = "V (rebind in Controls)";

    public static BuddySettingsState from(BuddyCompanion buddy, BuddyConfig config) {
        BuddyIdentity id = buddy.getIdentity();
        BuddySettingsState state = new BuddySettingsState();
        // A null or blank name is shown as "Buddy", the same fallback BuddyMenu.header uses for an
        // unnamed entity.
        state.name = id.name == null || id.name.isBlank() ? "Buddy" : id.name;
        state.form = buddy.getForm().displayName();
        // The enum fields are read with displayName() directly, so the buddy's identity must hold
        // non-null values here; the cycle actions in BuddySettingsService always assign a non-null
        // result.
        state.breed = id.breed.displayName();
        state.fur = id.furColor.displayName();
        state.pattern = id.furPattern.displayName();
        state.collar = id.collarColor.displayName();
        state.accessory = id.accessory.displayName();
        state.voice = id.voice.displayName();
        state.voiceVolume = id.voiceVolume;
        state.playfulness = id.playfulness;
        state.curiosity = id.curiosity;
        state.bravery = id.bravery;
        state.talkativeness = id.talkativeness;
        state.addressOwnerAsMaster = id.addressOwnerAsMaster;
        state.animalCalloutsEnabled = id.animalCalloutsEnabled;
        state.animalDistractionsEnabled = id.animalDistractionsEnabled;
        state.diggingEnabled = id.diggingEnabled;
        state.voiceInputEnabled = id.voiceInputEnabled;
        state.spokenRepliesEnabled = id.spokenRepliesEnabled;
        state.showVoiceTranscript = id.showVoiceTranscript;
        state.cloudVoiceEnabled = config.voiceEnabled;
        return state;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * JSON keys must match these public field names; Gson ignores keys that match no field.
     */
    public static BuddySettingsState fromJson(String json) {
        return GSON.fromJson(json, BuddySettingsState.class);
    }
}
