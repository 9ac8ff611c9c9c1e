/*
 * Records microphone audio while push-to-talk is held and sends it to the server as one WAV clip.
 * start opens the line and launches a daemon reader thread that appends raw samples to a shared
 * buffer. stopAndSend clears the recording flag, closes the line so the pending read returns,
 * waits briefly for the reader, then checks the clip's length and wraps it in a header. When the
 * reader hits the size cap, it queues stopAndSend on the client thread through execute.
 */
package com.valbetor.aibuddy.client.voice;

import com.valbetor.aibuddy.network.BuddyVoiceInputPayload;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Continuous push-to-talk recorder. PCM is accumulated in bounded blocks and
 * packaged as a proper WAV file when the key is released.
 */
public final class BuddyPushToTalkController {
    /**
     * 16 kHz, 16-bit, mono, signed, little-endian PCM, matching the header makeWav writes.
     */
    private static final AudioFormat FORMAT =
            new AudioFormat(16_000.0F, 16, 1, true, false);
    /**
     * At 32,000 bytes per second this caps a clip at 12 seconds, or 384,000 bytes.
     */
    private static final int MAX_PCM_BYTES = 16_000 * 2 * 12;

    /**
     * Volatile because the reader thread polls it while the client thread sets it.
     */
    private static volatile boolean recording;
    private static TargetDataLine line;
    private static ByteArrayOutputStream pcm;
    private static Thread readerThread;

    private BuddyPushToTalkController() { }

    public static boolean isRecording() {
        return recording;
    }

    public static void start() {
        if (recording) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();

        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            line = (TargetDataLine) AudioSystem.getLine(info);
            line.open(FORMAT);
            line.start();
            // An initial capacity of 64,000 bytes holds two seconds before the buffer must grow.
            pcm = new ByteArrayOutputStream(64_000);
            recording = true;

            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("🎙 Listening to you...")
                        .withStyle(ChatFormatting.AQUA));
            }

            readerThread = new Thread(BuddyPushToTalkController::readLoop,
                    "AI Buddy Microphone");
            // A daemon thread does not keep the JVM running on exit.
            readerThread.setDaemon(true);
            readerThread.start();
        } catch (Exception e) {
            // Any failure leaves the controller idle with the line closed, so the next press can
            // try again.
            recording = false;
            closeLine();

            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                                "AI Buddy couldn't open your microphone: "
                                        + e.getMessage())
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    public static void stopAndSend() {
        if (!recording) {
            return;
        }

        // Clearing the flag before closing lets the reader loop exit once its pending read
        // returns.
        recording = false;
        closeLine();

        try {
            if (readerThread != null) {
                // Waits at most 250 ms for the reader's last write before the buffer is read.
                readerThread.join(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        byte[] raw = pcm == null ? new byte[0] : pcm.toByteArray();
        pcm = null;

        Minecraft mc = Minecraft.getInstance();
        // 3200 bytes is a tenth of a second, and shorter clips are dropped.
        if (raw.length < 3200) {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                                "Hold voice chat a little longer so Buddy can hear you.")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }

        byte[] wav = makeWav(raw);
        // The 44-byte header counts toward the payload limit too.
        if (wav.length > BuddyVoiceInputPayload.MAX_AUDIO_BYTES) {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                                "That voice message was too long. Try a shorter command.")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }

        ClientPlayNetworking.send(new BuddyVoiceInputPayload(wav));

        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("Buddy is listening...")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    private static void readLoop() {
        byte[] buffer = new byte[4096];

        try {
            while (recording && line != null && pcm != null
                    && pcm.size() < MAX_PCM_BYTES) {
                // Each read is capped at the bytes left under the limit, so pcm never grows past
                // MAX_PCM_BYTES.
                int remaining = MAX_PCM_BYTES - pcm.size();
                int read = line.read(buffer, 0, Math.min(buffer.length, remaining));

                if (read > 0) {
                    pcm.write(buffer, 0, read);
                }
            }
        } catch (RuntimeException ignored) {
            // Closing from another thread is the normal shutdown path.
        } finally {
            // A long hold must not grow memory indefinitely. Cut the local
            // microphone stream at the size limit.
            if (recording && pcm != null && pcm.size() >= MAX_PCM_BYTES) {
                // Only a cap reached while still recording triggers the send; a normal release has
                // already cleared the flag.
                Minecraft.getInstance().execute(BuddyPushToTalkController::stopAndSend);
            }
        }
    }

    private static void closeLine() {
        // The line is detached before stopping so other code sees null at once, and stop and close
        // errors are each ignored so one cannot skip the other.
        TargetDataLine current = line;
        line = null;

        if (current != null) {
            try {
                current.stop();
            } catch (RuntimeException ignored) {
            }

            try {
                current.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static byte[] makeWav(byte[] pcm) {
        int dataSize = pcm.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(dataSize + 44);

        writeAscii(out, "RIFF");
        // The RIFF size is the file length minus 8: 36 header bytes after it plus the data, so
        // 3200 data bytes give 3236.
        writeLe32(out, 36 + dataSize);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeLe32(out, 16);
        // Format 1 is plain PCM, followed by 1 channel.
        writeLe16(out, 1);
        writeLe16(out, 1);
        writeLe32(out, 16_000);
        // Byte rate is 16,000 samples times 2 bytes, and block align 2 is one 16-bit mono sample.
        writeLe32(out, 32_000);
        writeLe16(out, 2);
        writeLe16(out, 16);
        writeAscii(out, "data");
        writeLe32(out, dataSize);
        out.writeBytes(pcm);

        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeLe16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    /**
     * Little-endian: the lowest byte goes first, so 32,000 (0x7D00) is written as 00 7D 00 00.
     */
    private static void writeLe32(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 24) & 0xFF);
    }
}
