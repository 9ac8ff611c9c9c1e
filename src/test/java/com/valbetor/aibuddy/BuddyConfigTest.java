/*
 * Checks how the config loads, saves and reports its key. The first test points the loader at a
 * temporary directory and restores the previous one in finally; the second works on an in-memory
 * config with no file.
 */
package com.valbetor.aibuddy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class BuddyConfigTest {
    @Test
    void loadFallsBackToDefaultsAndSaveRoundTrips() throws Exception {
        Path before = FabricLoader.getInstance().getConfigDir();
        Path dir = Files.createTempDirectory("aibuddy-config");
        Path file = dir.resolve("aibuddy.json");
        try {
            FabricLoader.setConfigDir(dir);
            BuddyConfig fresh = BuddyConfig.load();
            assertEquals(BuddyConfig.PLACEHOLDER_KEY, fresh.groqApiKey);
            // For a missing file, load writes the defaults, so the file exists right after the
            // call.
            assertTrue(Files.readString(file).contains(BuddyConfig.PLACEHOLDER_KEY), "a missing file is written with defaults");

            // Only two keys are present; the rest must keep their defaults, and the file must stay
            // as written.
            Files.writeString(file, "{\"groqApiKey\": \"gsk_abcdef1234\", \"maxTokens\": 99}");
            BuddyConfig partial = BuddyConfig.load();
            assertEquals(99, partial.maxTokens);
            assertEquals("openai/gpt-oss-20b", partial.model, "a key missing from the file keeps its default");
            assertFalse(Files.readString(file).contains("model"), "a loaded file is not rewritten");

            partial.buddyName = "Rex";
            partial.save();
            assertEquals("Rex", BuddyConfig.load().buddyName);

            // Truncated JSON: load falls back to the default maxTokens of 220 and leaves the
            // broken file untouched.
            Files.writeString(file, "{\"groqApiKey\": \"gsk_mine\", \"maxTokens\": ");
            assertEquals(220, BuddyConfig.load().maxTokens);
            assertEquals("{\"groqApiKey\": \"gsk_mine\", \"maxTokens\": ", Files.readString(file), "malformed JSON is kept for mending");
        } finally {
            FabricLoader.setConfigDir(before);
        }
    }

    @Test
    void keyStatusIsMaskedAndPlaceholderCountsAsNoKey() {
        BuddyConfig config = new BuddyConfig();
        assertFalse(config.hasGroqApiKey());
        assertEquals("not set", config.maskedKeyStatus());
        // A blank key counts as no key, as the placeholder default does.
        config.groqApiKey = "   ";
        assertFalse(config.hasGroqApiKey());
        assertEquals("not set", config.maskedKeyStatus());
        config.groqApiKey = "gsk_secret9876";
        assertTrue(config.isConfigured());
        assertEquals("set (....9876)", config.maskedKeyStatus());
        // The test expects a three-character key to be shown in full after the dots.
        config.groqApiKey = "abc";
        assertEquals("set (....abc)", config.maskedKeyStatus());
        // isConfigured needs both a key and enabled.
        config.enabled = false;
        assertFalse(config.isConfigured());
    }
}
