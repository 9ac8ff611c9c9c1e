/*
 * Round-trips network payloads through their StreamCodecs on one buffer. It checks that null
 * strings and arrays come back empty, that long fallback text is cut, and that sizes past the
 * limits make the codec throw IllegalArgumentException.
 */
package com.valbetor.aibuddy.network;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class PayloadCodecsTest {
    /**
     * Decoding reads from the same buffer the encode wrote into, so any mismatch between the two
     * halves fails the test.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @Test
    void payloadsRoundTripWithNullsSentEmpty() {
        BuddyTransformPayload transform = new BuddyTransformPayload(-7, 2, 40);
        assertEquals(transform, roundTrip(BuddyTransformPayload.CODEC, transform));
        assertEquals(new BuddySettingsActionPayload("toggle", ""),
                roundTrip(BuddySettingsActionPayload.CODEC, new BuddySettingsActionPayload("toggle", null)));
        // A null snapshot JSON comes back as the empty object {}, not as an empty string.
        assertEquals("{}", roundTrip(BuddySettingsSnapshotPayload.CODEC, new BuddySettingsSnapshotPayload(null)).json());

        // 300 characters go in and 220 come back, and the null audio arrives as a zero-length
        // array.
        BuddyVoicePayload voice = roundTrip(BuddyVoicePayload.CODEC, new BuddyVoicePayload(3, 0.5f, 32f, "x".repeat(300), null));
        assertEquals(3, voice.entityId());
        assertEquals(0.5f, voice.volume());
        assertEquals(32f, voice.maxDistance());
        assertEquals("x".repeat(220), voice.fallbackText(), "the fallback text is cut to 220");
        assertEquals(0, voice.wavAudio().length);
        assertArrayEquals(new byte[] {1, 2, 3},
                roundTrip(BuddyVoiceInputPayload.CODEC, new BuddyVoiceInputPayload(new byte[] {1, 2, 3})).wavAudio());
    }

    @Test
    void overLimitPayloadsAreRefused() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        assertThrows(IllegalArgumentException.class, () -> BuddyVoiceInputPayload.CODEC.encode(buf,
                new BuddyVoiceInputPayload(new byte[BuddyVoiceInputPayload.MAX_AUDIO_BYTES + 1])));
        // roundTrip covers both encode and decode, so the throw may come from either; exactly
        // MAX_AUDIO_BYTES still passes, so the limit is inclusive.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(BuddyVoicePayload.CODEC,
                new BuddyVoicePayload(1, 1f, 1f, "", new byte[BuddyVoicePayload.MAX_AUDIO_BYTES + 1])));
        assertEquals(BuddyVoicePayload.MAX_AUDIO_BYTES, roundTrip(BuddyVoicePayload.CODEC,
                new BuddyVoicePayload(1, 1f, 1f, "", new byte[BuddyVoicePayload.MAX_AUDIO_BYTES])).wavAudio().length);
        // A 49-character action name is already too long for the settings action codec.
        assertThrows(IllegalArgumentException.class, () -> BuddySettingsActionPayload.CODEC.encode(buf,
                new BuddySettingsActionPayload("a".repeat(49), "")));
    }
}
