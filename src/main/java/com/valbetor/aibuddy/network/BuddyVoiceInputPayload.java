/*
 * Network payload carrying a recorded WAV clip as raw bytes, capped at 650,000 bytes on both
 * encode and decode.
 */
package com.valbetor.aibuddy.network;

import com.valbetor.aibuddy.AIBuddyMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BuddyVoiceInputPayload(byte[] wavAudio) implements CustomPacketPayload {
    public static final int MAX_AUDIO_BYTES = 650_000;
    public static final Identifier ID = AIBuddyMod.id("buddy_voice_input");
    public static final Type<BuddyVoiceInputPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, BuddyVoiceInputPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public BuddyVoiceInputPayload decode(RegistryFriendlyByteBuf buf) {
                    // readByteArray rejects a length prefix above the cap before it allocates the
                    // array.
                    return new BuddyVoiceInputPayload(buf.readByteArray(MAX_AUDIO_BYTES));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BuddyVoiceInputPayload payload) {
                    // A null clip is sent as zero bytes. An oversized one fails here with
                    // IllegalArgumentException, so no packet is built that the receiver would
                    // refuse.
                    byte[] audio = payload.wavAudio() == null ? new byte[0] : payload.wavAudio();
                    if (audio.length > MAX_AUDIO_BYTES) {
                        throw new IllegalArgumentException("Buddy voice input too large");
                    }
                    buf.writeByteArray(audio);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
