/*
 * Turns a Buddy reply into speech. speak strips stage directions, shortens the text to the
 * configured limit, picks a mood from keywords and posts a JSON request to the speech endpoint.
 * The response handler runs off the server thread, builds the payload with the original text as
 * fallback and queues send onto the server. send delivers it to every player in the source's level
 * within ttsMaxDistance. Failed or oversize audio goes out as an empty array rather than being
 * dropped.
 */
package com.valbetor.aibuddy.voice;

import com.google.gson.JsonObject;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyIdentity;
import com.valbetor.aibuddy.network.BuddyVoicePayload;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Speaks the Buddy's replies: asks Groq's speech endpoint for a WAV off the server thread, then
 * sends it to the players near the Buddy. A failed request sends empty audio, so clients show the
 * fallback text instead.
 */
public final class BuddyVoiceService {
    /**
     * Package-visible so the transcription service reuses it. It sets a 10-second connect timeout,
     * and each request adds its own 30-second limit.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private BuddyVoiceService() {
    }

    private enum Mood { CALM, EXCITED, URGENT, TIRED }

    /**
     * Returns without a request when voice is off, no key is set, the text is blank, the Buddy's
     * identity turns spoken replies off, or nothing is left once stage directions are removed.
     */
    public static void speak(ServerPlayer player, BuddyCompanion buddy, String text, BuddyConfig config) {
        if (!config.voiceEnabled || !config.hasGroqApiKey() || text == null || text.isBlank()) {
            return;
        }
        BuddyIdentity identity = buddy != null ? buddy.getIdentity() : null;
        if (identity != null && !identity.spokenRepliesEnabled) {
            return;
        }
        // Stage directions such as "*wags tail*" are acted, not read out.
        String words = text.replaceAll("\\*[^*]*\\*", " ").replaceAll("\\s+", " ").trim();
        if (words.isEmpty()) {
            return;
        }
        words = cut(words, config.ttsMaxCharacters);
        // The mood is read from the full text, stage directions included, so "*yawns* Goodnight"
        // is TIRED.
        Mood mood = moodOf(text);
        JsonObject body = new JsonObject();
        body.addProperty("model", config.ttsModel);
        body.addProperty("voice", identity != null && identity.voice != null ? identity.voice.apiId() : config.ttsVoice);
        // When directions are on, any mood but CALM is prefixed as a tag, as in "[excited] We
        // found it!".
        body.addProperty("input", config.ttsExpressiveDirections && mood != Mood.CALM
                ? "[" + mood.name().toLowerCase(Locale.ROOT) + "] " + words : words);
        body.addProperty("response_format", "wav");
        // Speed is sent only with dynamic cadence on; otherwise the endpoint's default applies.
        if (config.ttsDynamicCadence) {
            body.addProperty("speed", switch (mood) {
                case CALM -> config.ttsCalmRate;
                case EXCITED -> config.ttsExcitedRate;
                case URGENT -> config.ttsUrgentRate;
                case TIRED -> config.ttsTiredRate;
            });
        }

        // Without a Buddy, the player is the sound source, the config voice is used and the volume
        // factor is 1.
        Entity source = buddy != null ? buddy.asEntity() : player;
        float volume = config.ttsVolume * (identity != null ? identity.voiceVolume : 1.0F);
        MinecraftServer server = player.level().getServer();
        // The fallback is the original text, stage directions and all, not the shortened words.
        String fallback = text;
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.groqBaseUrl + "/audio/speech"))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + config.groqApiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).handle((response, error) -> {
            // A transport error or non-2xx status gives empty audio; so does a body above the
            // payload's MAX_AUDIO_BYTES.
            byte[] wav = error == null && response.statusCode() / 100 == 2 ? response.body() : new byte[0];
            if (wav.length > BuddyVoicePayload.MAX_AUDIO_BYTES) {
                wav = new byte[0];
            }
            BuddyVoicePayload payload = new BuddyVoicePayload(source.getId(), volume, config.ttsMaxDistance, fallback, wav);
            server.execute(() -> send(source, payload, config.ttsMaxDistance));
            return null;
        });
    }

    /**
     * The source's level is read when this runs on the server, not when speak was called; any
     * non-server level sends nothing.
     */
    private static void send(Entity source, BuddyVoicePayload payload, double maxDistance) {
        if (!(source.level() instanceof ServerLevel level)) {
            return;
        }
        for (ServerPlayer listener : level.players()) {
            if (listener.distanceToSqr(source) <= maxDistance * maxDistance) {
                ServerPlayNetworking.send(listener, payload);
            }
        }
    }

    /** Cuts at the last sentence end, else the last space, that fits in max characters. */
    private static String cut(String words, int max) {
        // Cut example with max 20 on "Hi there. How are you today?": the head is "Hi there. How
        // are yo", ". " is at index 8, and the result is "Hi there.".
        if (words.length() <= max) {
            return words;
        }
        // Math.max(1, max) keeps at least one character when max is 0 or negative.
        String head = words.substring(0, Math.max(1, max));
        int end = Math.max(head.lastIndexOf(". "), Math.max(head.lastIndexOf("! "), head.lastIndexOf("? ")));
        if (end > 0) {
            return head.substring(0, end + 1);
        }
        // With no sentence end, the cut falls at the last space; with neither, the head is cut
        // mid-word.
        int space = head.lastIndexOf(' ');
        return space > 0 ? head.substring(0, space) : head;
    }

    /**
     * Checks run in a fixed order, so "Careful!" is URGENT. The exclamation mark counts only when
     * no keyword matched. Matching is by substring, so "asleep" also counts as TIRED.
     */
    private static Mood moodOf(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("watch out") || lower.contains("careful") || lower.contains("danger")) {
            return Mood.URGENT;
        }
        if (lower.contains("yawn") || lower.contains("sleep") || lower.contains("tired")) {
            return Mood.TIRED;
        }
        return text.contains("!") ? Mood.EXCITED : Mood.CALM;
    }
}
