/*
 * Network payload carrying the buddy settings as one JSON string of at most 8192 characters.
 */
package com.valbetor.aibuddy.network;

import com.valbetor.aibuddy.AIBuddyMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BuddySettingsSnapshotPayload(String json) implements CustomPacketPayload {
    public static final Identifier ID = AIBuddyMod.id("buddy_settings_snapshot");
    public static final Type<BuddySettingsSnapshotPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, BuddySettingsSnapshotPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public BuddySettingsSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                    return new BuddySettingsSnapshotPayload(buf.readUtf(8192));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BuddySettingsSnapshotPayload payload) {
                    // A null snapshot is sent as the empty object "{}", so the receiver gets an
                    // empty JSON object rather than a null. The 8192 cap matches the decode side.
                    buf.writeUtf(payload.json() == null ? "{}" : payload.json(), 8192);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
