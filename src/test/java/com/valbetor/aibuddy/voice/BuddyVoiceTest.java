package com.valbetor.aibuddy.voice;

import static com.valbetor.aibuddy.HostTestSupport.awaitReply;
import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.SoundDevice;

/** Spoken replies (J36) and push-to-talk (J37), against the Groq stand-in and the sound device stand-in. */
class BuddyVoiceTest {
    @TempDir
    Path dir;
    // What the host, the speakers and the narrator print; the voice is played on another thread.
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;
    private String groqApiKey;
    private String groqBaseUrl;

    @BeforeEach
    void listen() {
        console = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.setOut(console);
        if (groqBaseUrl != null) {
            AIBuddyMod.CONFIG.groqApiKey = groqApiKey;
            AIBuddyMod.CONFIG.groqBaseUrl = groqBaseUrl;
        }
    }

    /** The host, with the mod's config pointing at the Groq stand-in until the test ends. */
    private Host start(String playerName) {
        Host host = HostTestSupport.start(playerName);
        groqApiKey = AIBuddyMod.CONFIG.groqApiKey;
        groqBaseUrl = AIBuddyMod.CONFIG.groqBaseUrl;
        AIBuddyMod.CONFIG.groqApiKey = "stand-in";
        AIBuddyMod.CONFIG.groqBaseUrl = HostTestSupport.groqStandIn();
        return host;
    }

    private String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    private String awaitPrinted(Host host, String fragment) throws InterruptedException {
        long deadline = System.nanoTime() + HostTestSupport.REPLY_SECONDS * 1_000_000_000L;
        while (!printed().contains(fragment) && System.nanoTime() < deadline) {
            host.tick(1);
            Thread.sleep(20);
        }
        assertTrue(printed().contains(fragment), printed());
        return printed();
    }

    /** Flips one row of the settings screen's Voice tab. */
    private static void toggle(Host host, String row) {
        for (String line : new String[] {"!key settings", "!release settings", "!click Voice", "!click " + row, "!click Done"}) {
            host.run(line);
        }
    }

    private static BuddyDogEntity dog(Host host) {
        return (BuddyDogEntity) AIBuddyMod.findBuddyFor(host.player(), 64.0);
    }

    /** "follow me" spoken by espeak-ng (22 kHz: the microphone converts it). */
    private File followMe() throws IOException, InterruptedException {
        File wav = dir.resolve("follow.wav").toFile();
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en-us+klatt", "-w", wav.getPath(), "follow me").start();
        assertEquals(0, espeak.waitFor());
        return wav;
    }

    /**
     * Holds V for 1.5 s of real time, as long as the microphone needs for "follow me", lets go and
     * awaits fragment; returns what the player was told from the press on.
     */
    private static String holdTalk(Host host, String fragment) {
        int before = host.player().receivedMessages().size();
        host.tickMillis = 50;
        run(host, "!key talk");
        run(host, "!wait 20");
        host.tickMillis = 0;
        awaitReply(host, "!release talk", fragment);
        List<String> told = host.player().receivedMessages();
        return String.join("\n", told.subList(before, told.size()));
    }

    @Test
    void replyIsSpokenAtTheGainItsDistanceGives() throws InterruptedException {
        Host host = start("VoiceJ36");
        run(host, "/buddy summon");
        run(host, "/buddy stay");
        // Past the join's check for a returning owner (at most 4 s), which would bring the Buddy near.
        run(host, "!wait 100");
        BuddyDogEntity dog = dog(host);
        run(host, String.format(Locale.ROOT, "!tp %.2f %.2f %.2f", dog.getX() + 16, dog.getY(), dog.getZ()));

        assertTrue(run(host, "buddy sit").contains("Buddy: Okay. *sits*"));
        // 16 of 32 blocks halves the configured volume.
        String played = awaitPrinted(host, String.format(Locale.ROOT, "gain %.2f dB",
                20 * Math.log10(AIBuddyMod.CONFIG.ttsVolume * 0.5)));
        assertTrue(played.contains("[payload to VoiceJ36] aibuddy:buddy_voice"), played);
    }

    @Test
    void spokenRepliesOffSendNothingAndEmptyAudioShowsTheFallbackText() throws Exception {
        Host host = start("VoiceJ36Off");
        run(host, "/buddy summon");
        toggle(host, "Buddy speaks aloud");
        run(host, "buddy sit");
        // A second of real time, for a voice line that must not come.
        host.tickMillis = 50;
        run(host, "!wait 20");
        host.tickMillis = 0;
        assertFalse(printed().contains("aibuddy:buddy_voice"), printed());

        toggle(host, "Buddy speaks aloud");
        try (ServerSocket closed = new ServerSocket(0)) {
            AIBuddyMod.CONFIG.groqBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/openai/v1";
        }
        run(host, "buddy sit");
        String shown = awaitPrinted(host, "[narrator] Okay. *sits*");
        assertTrue(shown.contains("[payload to VoiceJ36Off] aibuddy:buddy_voice"), shown);
        assertFalse(shown.contains("[speakers]"), shown);
    }

    @Test
    void pushToTalkIsTranscribedAndActedOn() throws Exception {
        Host host = start("VoiceJ37");
        run(host, "/buddy summon");
        run(host, "/buddy stay");
        run(host, "!mic " + followMe());

        String told = holdTalk(host, "You said: follow me");
        assertTrue(told.contains("Listening to you...") && told.contains("Buddy is listening..."), told);
        assertEquals(BuddyMode.FOLLOW, dog(host).getMode());
    }

    @Test
    void pushToTalkRefusesShortRecordingsAndTurnedOffSettings() throws Exception {
        Host host = start("VoiceJ37Off");
        run(host, "/buddy summon");
        File blip = dir.resolve("blip.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), SoundDevice.MIC_FORMAT, 800),
                AudioFileFormat.Type.WAVE, blip);
        run(host, "!mic " + blip);
        run(host, "!key talk");
        assertTrue(run(host, "!release talk").contains("Hold voice chat a little longer so Buddy can hear you."));

        // With the transcript off the Buddy still acts on what it heard.
        run(host, "/buddy stay");
        run(host, "!mic " + followMe());
        toggle(host, "Show transcript");
        holdTalk(host, "Right behind you!");
        assertFalse(String.join("\n", host.player().receivedMessages()).contains("You said:"));

        toggle(host, "Push-to-talk");
        holdTalk(host, "Voice chat is turned off in the Buddy settings.");
    }
}
