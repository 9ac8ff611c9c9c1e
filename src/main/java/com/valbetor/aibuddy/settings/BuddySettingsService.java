/*
 * Applies settings actions sent by a client to the player's nearby buddy, and answers each one
 * with a fresh settings snapshot. handle finds the buddy and normalizes the payload. It passes any
 * action other than "open" to apply, then always calls sendSnapshot, so the client sees the
 * current state even when an action was rejected or unknown. apply edits the BuddyIdentity in
 * place and runs the customization and ownership syncs only when a handled case actually changed
 * something.
 */
package com.valbetor.aibuddy.settings;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyCollarColor;
import com.valbetor.aibuddy.customization.BuddyFurColor;
import com.valbetor.aibuddy.customization.BuddyFurPattern;
import com.valbetor.aibuddy.customization.BuddyVoice;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyIdentity;
import com.valbetor.aibuddy.entity.BuddyOwnershipRegistry;
import com.valbetor.aibuddy.network.BuddySettingsActionPayload;
import com.valbetor.aibuddy.network.BuddySettingsSnapshotPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class BuddySettingsService {

    private BuddySettingsService() {}

    public static void handle(ServerPlayer player, BuddySettingsActionPayload payload) {
        // A null player or payload is dropped silently, with no reply.
        if (player == null || payload == null) return;
        LivingEntity buddyEntity = AIBuddyMod.findBuddyFor(player, 64.0);
        // The pattern test is also false when the lookup returns null, so a missing buddy and a
        // non-companion entity get the same message and no snapshot.
        if (!(buddyEntity instanceof BuddyCompanion buddy)) {
            player.sendSystemMessage(Component.literal("Buddy needs to be nearby to open settings."));
            return;
        }

        // A null action or value becomes the empty string because a switch on a null String
        // throws; "" then falls to the default case and changes nothing.
        String action = payload.action() == null ? "" : payload.action();
        String value = payload.value() == null ? "" : payload.value();
        // "open" only asks for the current state, so it skips apply and goes straight to the
        // snapshot.
        if (!"open".equals(action)) {
            apply(buddy, action, value, player);
        }
        sendSnapshot(player, buddy);
    }

    /**
     * Builds the state from the buddy's identity and the global config, serializes it to JSON and
     * sends it to this one player; BuddyMenu.sendSettings also uses this.
     */
    public static void sendSnapshot(ServerPlayer player, BuddyCompanion buddy) {
        ServerPlayNetworking.send(player,
                new BuddySettingsSnapshotPayload(BuddySettingsState.from(buddy, AIBuddyMod.CONFIG).toJson()));
    }

    private static void apply(BuddyCompanion buddy, String action, String value, ServerPlayer player) {
        BuddyIdentity id = buddy.getIdentity();
        switch (action) {
            // A null field is first replaced by a default and then advanced, so a buddy with no
            // breed ends up at LABRADOR.next(), not LABRADOR; each cycle case below works the same
            // way.
            case "cycle_breed" -> id.breed = (id.breed == null ? BuddyBreed.LABRADOR : id.breed).next();
            case "cycle_fur" -> id.furColor = (id.furColor == null ? BuddyFurColor.CLASSIC : id.furColor).next();
            case "cycle_pattern" -> id.furPattern = (id.furPattern == null ? BuddyFurPattern.SADDLE : id.furPattern).next();
            case "cycle_collar" -> id.collarColor = (id.collarColor == null ? BuddyCollarColor.RED : id.collarColor).next();
            case "cycle_accessory" -> id.accessory = (id.accessory == null ? BuddyAccessory.NONE : id.accessory).next();
            case "cycle_voice" -> id.voice = (id.voice == null ? BuddyVoice.TROY : id.voice).next();
            // Volume moves in steps of 0.1 and is held to 0.5–1.15: from 1.1, volume_up gives 1.2,
            // which is clamped to 1.15; from 0.55, volume_down gives 0.45, which is clamped to
            // 0.5.
            case "volume_up" -> id.voiceVolume = clamp(id.voiceVolume + 0.1f, 0.5f, 1.15f);
            case "volume_down" -> id.voiceVolume = clamp(id.voiceVolume - 0.1f, 0.5f, 1.15f);
            // Trait levels move one step at a time, and BuddyIdentity.clampLevel keeps each result
            // in its range.
            case "playful_up" -> id.playfulness = BuddyIdentity.clampLevel(id.playfulness + 1);
            case "playful_down" -> id.playfulness = BuddyIdentity.clampLevel(id.playfulness - 1);
            case "curious_up" -> id.curiosity = BuddyIdentity.clampLevel(id.curiosity + 1);
            case "curious_down" -> id.curiosity = BuddyIdentity.clampLevel(id.curiosity - 1);
            case "brave_up" -> id.bravery = BuddyIdentity.clampLevel(id.bravery + 1);
            case "brave_down" -> id.bravery = BuddyIdentity.clampLevel(id.bravery - 1);
            case "talkative_up" -> id.talkativeness = BuddyIdentity.clampLevel(id.talkativeness + 1);
            case "talkative_down" -> id.talkativeness = BuddyIdentity.clampLevel(id.talkativeness - 1);
            case "toggle_master" -> id.addressOwnerAsMaster = !id.addressOwnerAsMaster;
            case "toggle_callouts" -> id.animalCalloutsEnabled = !id.animalCalloutsEnabled;
            case "toggle_distractions" -> id.animalDistractionsEnabled = !id.animalDistractionsEnabled;
            case "toggle_digging" -> id.diggingEnabled = !id.diggingEnabled;
            case "toggle_voice_input" -> id.voiceInputEnabled = !id.voiceInputEnabled;
            case "toggle_spoken_replies" -> id.spokenRepliesEnabled = !id.spokenRepliesEnabled;
            case "toggle_transcript" -> id.showVoiceTranscript = !id.showVoiceTranscript;
            case "rename" -> {
                String name = BuddyIdentity.sanitizeName(value);
                // A null from sanitizeName means the value was rejected; returning here leaves the
                // name as it was and skips the syncs below, though handle still sends a snapshot.
                if (name == null) {
                    player.sendSystemMessage(Component.literal("Try a Buddy name using 1-16 letters, numbers, spaces, apostrophe, hyphen, or underscore."));
                    return;
                }
                id.name = name;
                id.hasChosenName = true;
                // The entity's custom name is set and made visible too, so the nameplate and the
                // BuddyMenu header match the new identity name.
                buddy.asEntity().setCustomName(Component.literal(name));
                buddy.asEntity().setCustomNameVisible(true);
            }
            // Unknown actions return before the syncs, so nothing is pushed for them.
            default -> {
                return;
            }
        }

        // This is reached only after a handled case changed the identity; only BuddyDogEntity
        // instances get the customization resync, while the ownership sync is attempted for every
        // companion.
        if (buddy instanceof BuddyDogEntity dog) dog.syncCustomizationFromIdentity();
        BuddyOwnershipRegistry.syncIfBonded(buddy);
    }

    /**
     * Returns v limited to the range min to max; it assumes min is not greater than max.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
