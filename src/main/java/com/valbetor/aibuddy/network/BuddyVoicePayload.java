/*
 * Network payload for buddy speech. It carries the speaking entity's id, playback volume, hearing
 * distance, a short text for when audio isn't used, and a WAV clip. Encode and decode walk these
 * fields in the same order.
 */
package com.valbetor.aibuddy.network;

import com.valbetor.aibuddy.AIBuddyMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BuddyVoicePayload(int entityId, float volume, float maxDistance, String fallbackText, byte[] wavAudio)
        implements CustomPacketPayload {
    /**
     * Decode refuses audio longer than this many bytes.
     */
    public static final int MAX_AUDIO_BYTES = 900_000;
    /**
     * The fallback text cap in characters. Longer text is cut on encode rather than rejected.
     */
    public static final int MAX_FALLBACK_CHARS = 220;
    public static final Identifier ID = AIBuddyMod.id("buddy_voice");
    public static final Type<BuddyVoicePayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, BuddyVoicePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public BuddyVoicePayload decode(RegistryFriendlyByteBuf buf) {
                    int entityId = buf.readVarInt();
                    float volume = buf.readFloat();
                    float maxDistance = buf.readFloat();
                    String fallbackText = buf.readUtf(MAX_FALLBACK_CHARS);
                    byte[] audio = buf.readByteArray(MAX_AUDIO_BYTES);
                    return new BuddyVoicePayload(entityId, volume, maxDistance, fallbackText, audio);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BuddyVoicePayload payload) {
                    buf.writeVarInt(payload.entityId());
                    buf.writeFloat(payload.volume());
                    buf.writeFloat(payload.maxDistance());
                    // Null text becomes empty and long text keeps only its first 220 characters,
                    // so writeUtf never sees more than its limit. For example, a 300-character
                    // line loses its last 80.
                    String text = payload.fallbackText() == null ? "" : payload.fallbackText();
                    if (text.length() > MAX_FALLBACK_CHARS) {
                        text = text.substring(0, MAX_FALLBACK_CHARS);
                    }
                    buf.writeUtf(text, MAX_FALLBACK_CHARS);
                    // A null clip is written as zero bytes.
                    buf.writeByteArray(payload.wavAudio() == null ? new byte[0] : payload.wavAudio());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
