/*
 * Plays a buddy's voice line from a network payload on the client. play checks that the world, the
 * player and the speaking entity exist and that the player is in range, then works out a
 * distance-scaled gain and hands a copy of the WAV bytes to one daemon worker thread; empty audio
 * goes straight to the game narrator. On the worker, playWav repairs streamed RIFF headers,
 * converts the audio to 16-bit signed PCM where supported, and swaps its Clip into a shared slot
 * so a newer line stops the older one. Any failure there is logged, and the narrator speaks the
 * fallback text on the client thread.
 */
package com.valbetor.aibuddy.client.voice;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.network.BuddyVoicePayload;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class BuddyVoicePlayer {
    /**
     * With a single worker, voice lines are decoded and started in the order they arrive, away
     * from the game thread; the daemon flag keeps this thread from holding the JVM open on exit.
     */
    private static final ExecutorService AUDIO_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AI Buddy Voice");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Shared between the worker thread and the line-listener callbacks; it holds the clip now
     * playing, or null when nothing plays.
     */
    private static final AtomicReference<Clip> ACTIVE_CLIP = new AtomicReference<>();

    private BuddyVoicePlayer() {
    }

    public static void play(BuddyVoicePayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;

        Entity speaker = client.level.getEntity(payload.entityId());
        if (speaker == null) return;

        double distance = client.player.distanceTo(speaker);
        // The range is floored at 4 blocks, so a payload range of zero or less still lets nearby
        // buddies be heard.
        float maxDistance = Math.max(4.0F, payload.maxDistance());
        if (distance > maxDistance) return;

        // Volume falls linearly with distance but never drops below 15%: at 6 blocks with a range
        // of 12 it is 0.5, and at 11.5 of 12 the raw 0.04 is raised to 0.15.
        float distanceGain = (float) Math.max(0.15D, 1.0D - (distance / maxDistance));
        float gain = clamp(payload.volume(), 0.0F, 1.0F) * distanceGain;
        // The worker thread gets its own copy of the bytes, and a null array is treated as empty.
        byte[] wav = payload.wavAudio() == null ? new byte[0] : payload.wavAudio().clone();
        String fallbackText = payload.fallbackText() == null ? "" : payload.fallbackText().trim();

        if (wav.length == 0) {
            AIBuddyMod.LOGGER.warn("[AI Buddy] Generated audio unavailable; using Minecraft narrator fallback.");
            narrateFallback(fallbackText);
            return;
        }
        AUDIO_THREAD.execute(() -> playWav(wav, gain, fallbackText));
    }

    private static void playWav(byte[] wav, float gain, String fallbackText) {
        Clip clip = null;
        try {
            // AudioSystem reads chunk sizes from the header, so placeholder sizes have to be
            // rewritten before parsing.
            byte[] normalizedWav = normalizeStreamingWav(wav);
            try (AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(normalizedWav))) {
                AudioInputStream playable = source;
                AudioFormat base = source.getFormat();

                // Audio that is not 16-bit signed PCM is converted to 16-bit little-endian PCM,
                // with a frame of 2 bytes per channel; if no conversion exists, the original
                // stream is opened as it is and any error from Clip.open lands in the catch below.
                if (base.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || base.getSampleSizeInBits() != 16) {
                    AudioFormat pcm = new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            base.getSampleRate(),
                            16,
                            base.getChannels(),
                            base.getChannels() * 2,
                            base.getSampleRate(),
                            false
                    );
                    if (AudioSystem.isConversionSupported(pcm, base)) {
                        playable = AudioSystem.getAudioInputStream(pcm, source);
                    }
                }

                clip = AudioSystem.getClip();
                clip.open(playable);
                applyGain(clip, gain);

                // Only one voice line plays at a time; the newest one replaces the previous clip.
                Clip previous = ACTIVE_CLIP.getAndSet(clip);
                // Errors while stopping the old clip are ignored so the new clip still starts.
                if (previous != null && previous != clip) {
                    try {
                        previous.stop();
                        previous.close();
                    } catch (RuntimeException ignored) {
                    }
                }

                Clip finalClip = clip;
                // A clip stops when it ends or when a newer one replaces it. On STOP or CLOSE it
                // frees its line, and it clears the shared slot only if the slot still holds this
                // clip, so a newer clip stored there meanwhile stays in place.
                clip.addLineListener(event -> {
                    if (event.getType() == LineEvent.Type.STOP || event.getType() == LineEvent.Type.CLOSE) {
                        ACTIVE_CLIP.compareAndSet(finalClip, null);
                        if (finalClip.isOpen()) finalClip.close();
                    }
                });
                clip.start();
            }
        } catch (Exception e) {
            AIBuddyMod.LOGGER.warn("[AI Buddy] Couldn't play generated voice: {}", e.getMessage());
            // The narrator is reached through the Minecraft instance, so the fallback is queued on
            // the client thread rather than run on the audio worker.
            Minecraft.getInstance().execute(() -> narrateFallback(fallbackText));
            if (clip != null) {
                try {
                    clip.close();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    // Streamed WAV output may carry placeholder (0 or 0xFFFFFFFF) RIFF/data sizes; rewrite them to the real lengths.
    private static byte[] normalizeStreamingWav(byte[] input) {
        // Data shorter than the 12-byte RIFF/WAVE header, or not tagged RIFF and WAVE, is passed
        // through for AudioSystem to handle or reject.
        if (input == null || input.length < 12 || !asciiEquals(input, 0, "RIFF") || !asciiEquals(input, 8, "WAVE")) {
            return input;
        }

        // Edits go to a copy, so the untouched input can still be returned if the chunk walk gives
        // up.
        byte[] wav = input.clone();
        boolean changed = false;

        long oldRiffSize = readUnsignedLe32(wav, 4);
        // The RIFF size counts everything after its 8-byte "RIFF"+size prefix; a 1,044-byte file
        // gives 1,036.
        long actualRiffSize = wav.length - 8L;
        if (oldRiffSize == 0xFFFF_FFFFL || oldRiffSize > actualRiffSize || oldRiffSize == 0L) {
            writeLe32(wav, 4, actualRiffSize);
            changed = true;
        }

        int offset = 12;
        // Each chunk starts with a 4-byte ASCII id and a 4-byte little-endian size, so walking
        // stops once fewer than 8 bytes remain.
        while (offset + 8 <= wav.length) {
            String chunkId = new String(wav, offset, 4, StandardCharsets.US_ASCII);
            long declaredSize = readUnsignedLe32(wav, offset + 4);

            if ("data".equals(chunkId)) {
                // The data chunk is taken to run to the end of the buffer; with its header at
                // offset 36 in a 1,044-byte file, that is 1,000 bytes.
                long actualDataSize = wav.length - (offset + 8L);
                if (declaredSize == 0xFFFF_FFFFL || declaredSize > actualDataSize || declaredSize == 0L) {
                    writeLe32(wav, offset + 4, actualDataSize);
                    changed = true;
                }
                if (changed) {
                    AIBuddyMod.LOGGER.info("[AI Buddy] Normalized streaming WAV header: riffBytes={} dataBytes={}",
                            actualRiffSize, actualDataSize);
                }
                return wav;
            }

            // A non-data chunk of unknown length can't be skipped, so the original input is
            // returned and any RIFF size fix in the copy is dropped.
            if (declaredSize == 0xFFFF_FFFFL) {
                return input;
            }

            // Chunks are padded to an even length.
            long next = offset + 8L + declaredSize + (declaredSize & 1L);
            // The first test catches arithmetic wrap and the second a chunk that overruns the
            // buffer; a chunk at offset 12 of size 17 ends at 38 once padded.
            if (next <= offset || next > wav.length) {
                return input;
            }
            offset = (int) next;
        }

        // No data chunk was found, so the copy is kept only if its RIFF size was rewritten.
        return changed ? wav : input;
    }

    private static boolean asciiEquals(byte[] bytes, int offset, String expected) {
        // A range past the end of the array counts as a mismatch rather than throwing.
        if (offset < 0 || offset + expected.length() > bytes.length) return false;
        for (int i = 0; i < expected.length(); i++) {
            if ((byte) expected.charAt(i) != bytes[offset + i]) return false;
        }
        return true;
    }

    private static long readUnsignedLe32(byte[] bytes, int offset) {
        // Bytes are masked into a long so that sizes of 2^31 and above stay positive; FF FF FF FF
        // reads as 4,294,967,295.
        return ((bytes[offset] & 0xFFL))
                | ((bytes[offset + 1] & 0xFFL) << 8)
                | ((bytes[offset + 2] & 0xFFL) << 16)
                | ((bytes[offset + 3] & 0xFFL) << 24);
    }

    private static void writeLe32(byte[] bytes, int offset, long value) {
        // Only values that fit in 32 unsigned bits can be written; the low byte comes first.
        if (value < 0L || value > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("WAV chunk too large: " + value);
        }
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    // The narrator is located reflectively so the fallback survives mapping differences between game versions.
    private static void narrateFallback(String text) {
        // Blank text is skipped without logging.
        if (text == null || text.isBlank()) return;
        try {
            Minecraft client = Minecraft.getInstance();
            Method narratorGetter = null;
            // The first public no-argument method, in getMethods order, whose return type's simple
            // name contains "narrator" in any case is taken as the narrator getter.
            for (Method method : client.getClass().getMethods()) {
                if (method.getParameterCount() == 0
                        && method.getReturnType().getSimpleName().toLowerCase(Locale.ROOT).contains("narrator")) {
                    narratorGetter = method;
                    break;
                }
            }
            if (narratorGetter == null) {
                throw new NoSuchMethodException("Minecraft narrator getter");
            }

            Object narrator = narratorGetter.invoke(client);
            if (narrator == null) throw new IllegalStateException("Narrator manager unavailable");

            // An exact "narrateSystemImmediately"-style method taking one String is preferred;
            // failing that, any one-String method whose name contains "narrate" is used.
            Method narrate = null;
            for (Method method : narrator.getClass().getMethods()) {
                String name = method.getName();
                if ((name.equals("narrateSystemImmediately") || name.toLowerCase(Locale.ROOT).contains("narratesystemimmediately"))
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == String.class) {
                    narrate = method;
                    break;
                }
            }
            if (narrate == null) {
                for (Method method : narrator.getClass().getMethods()) {
                    String name = method.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("narrate")
                            && method.getParameterCount() == 1
                            && method.getParameterTypes()[0] == String.class) {
                        narrate = method;
                        break;
                    }
                }
            }
            if (narrate == null) throw new NoSuchMethodException("Narrator String speech method");

            narrate.invoke(narrator, text);
            AIBuddyMod.LOGGER.info("[AI Buddy] Minecraft narrator fallback spoke {} chars.", text.length());
        } catch (Exception e) {
            AIBuddyMod.LOGGER.warn("[AI Buddy] Narrator fallback failed: {}", e.getMessage());
        }
    }

    /**
     * Linear gain becomes decibels as 20·log10(gain): 0.5 gives about -6.02 dB, and a gain of 0 is
     * floored to 0.0001, giving -80 dB instead of negative infinity, before clamping to the
     * control's range. Lines with no master-gain control play at their default level.
     */
    private static void applyGain(Clip clip, float gain) {
        if (!clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
        FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        float safeGain = Math.max(0.0001F, gain);
        float decibels = (float) (20.0D * Math.log10(safeGain));
        decibels = Math.max(control.getMinimum(), Math.min(control.getMaximum(), decibels));
        control.setValue(decibels);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
