/*
 * Takes a push-to-talk WAV from a player and runs the settings, key, size and length checks on the
 * calling thread. It then posts the audio as multipart form data to the transcription endpoint,
 * using the HTTP client shared with BuddyVoiceService. The reply is parsed on the HTTP thread, and
 * onTranscript is queued back onto the server with server.execute; there it echoes the words,
 * opens or refreshes the conversation and passes them to BuddyChatRouter. The Buddy is looked up
 * through one supplier both before the request and after it, since it may have moved or gone while
 * the request ran.
 */
package com.valbetor.aibuddy.voice;

import com.google.gson.JsonParser;
import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.chat.BuddyChatRouter;
import com.valbetor.aibuddy.chat.BuddyConversationManager;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.network.BuddyVoiceInputPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Supplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Push-to-talk on the server: checks the recording, has Groq transcribe it off the server thread,
 * then hands the words on as a message to the Buddy, as chat to the Buddy would be.
 */
public final class BuddyVoiceInputService {
    private BuddyVoiceInputService() {
    }

    /**
     * A missing Buddy only skips the per-Buddy voice switch; the global switch, the key check and
     * the audio checks still apply.
     */
    public static void handle(ServerPlayer player, BuddyVoiceInputPayload payload) {
        BuddyConfig config = AIBuddyMod.CONFIG;
        // Each call searches again within 64 blocks, so later calls see where the Buddy is at that
        // moment.
        Supplier<BuddyCompanion> buddySupplier = () ->
                AIBuddyMod.findBuddyFor(player, 64.0) instanceof BuddyCompanion companion ? companion : null;
        BuddyCompanion buddy = buddySupplier.get();
        if (!config.voiceInputEnabled || (buddy != null && !buddy.getIdentity().voiceInputEnabled)) {
            tell(player, "Voice chat is turned off in the Buddy settings.");
            return;
        }
        if (!config.hasGroqApiKey()) {
            tell(player, "Voice chat needs a Groq API key - see the README.");
            return;
        }
        byte[] wav = payload.wavAudio();
        // The byte cap is tested first, before any parsing. Unreadable audio gives 0 seconds,
        // passes this test and is caught by the next one. A clip of 48,000 frames at 16,000 frames
        // per second is 3 seconds.
        if (wav.length > config.sttMaxAudioBytes || secondsOf(wav) > config.sttMaxSeconds) {
            tell(player, "That voice message was too long. Try a shorter command.");
            return;
        }
        if (secondsOf(wav) <= 0) {
            tell(player, "I couldn't hear that recording.");
            return;
        }

        // A random UUID makes it unlikely that the boundary also occurs inside the WAV bytes,
        // where it would end the file part early.
        String boundary = "----aibuddy" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts: the model name as a plain field, then the WAV as a file part. Each part's
        // headers end with a blank line (CRLF CRLF) before its content.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n"
                + config.sttModel + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.writeBytes(wav);
        // The closing delimiter is the boundary with two trailing dashes.
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.groqBaseUrl + "/audio/transcriptions"))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + config.groqApiKey)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        MinecraftServer server = player.level().getServer();
        BuddyVoiceService.HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, error) -> {
            String transcript = null;
            // An error, a non-2xx status or an unparsable body leaves transcript null, which
            // onTranscript reports as unreachable. A parsed but empty text becomes blank and is
            // reported as not caught.
            if (error == null && response.statusCode() / 100 == 2) {
                try {
                    transcript = JsonParser.parseString(response.body()).getAsJsonObject().get("text").getAsString().trim();
                } catch (RuntimeException ignored) {
                    // An unreadable reply counts as not heard.
                }
            }
            // Copied into an effectively final local so the next lambda can capture it.
            String heard = transcript;
            // Player messages and chat routing are handed back to the server thread instead of
            // running on the HTTP thread.
            server.execute(() -> onTranscript(player, server, heard, config, buddySupplier));
            return null;
        });
    }

    private static void onTranscript(ServerPlayer player, MinecraftServer server, String transcript,
                                     BuddyConfig config, Supplier<BuddyCompanion> buddySupplier) {
        if (transcript == null) {
            tell(player, "I couldn't reach my AI brain to hear that.");
            return;
        }
        if (transcript.isBlank()) {
            tell(player, "I didn't catch that - try again?");
            return;
        }
        // With no Buddy in range any more, the transcript is echoed whatever the per-Buddy setting
        // says.
        BuddyCompanion buddy = buddySupplier.get();
        if (buddy == null || buddy.getIdentity().showVoiceTranscript) {
            tell(player, "You said: " + transcript);
        }
        // Voice keeps the conversation open just as chat to the Buddy does.
        if (BuddyConversationManager.isActive(player.getUUID())) {
            BuddyConversationManager.refresh(player, config);
        } else {
            BuddyConversationManager.open(player, config);
        }
        // Both callbacks send the reply to the player as a system message.
        BuddyChatRouter.handle(player, server, transcript, config, buddySupplier,
                text -> player.sendSystemMessage(Component.literal(text)),
                text -> player.sendSystemMessage(Component.literal(text)));
    }

    /** The recording's length in seconds, or 0 when it is not readable audio. */
    private static double secondsOf(byte[] wav) {
        // Frame length divided by frame rate. An unknown length of -1 gives a negative result, and
        // any parse failure gives 0; handle rejects both.
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            return stream.getFrameLength() / (double) stream.getFormat().getFrameRate();
        } catch (Exception e) {
            return 0;
        }
    }

    private static void tell(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text));
    }
}
