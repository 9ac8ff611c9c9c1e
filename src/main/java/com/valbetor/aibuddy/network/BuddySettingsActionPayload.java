/*
 * Network payload carrying a settings action name and its value as two strings. Its codec writes
 * and reads them in that order.
 */
package com.valbetor.aibuddy.network;

import com.valbetor.aibuddy.AIBuddyMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BuddySettingsActionPayload(String action, String value) implements CustomPacketPayload {
    public static final Identifier ID = AIBuddyMod.id("buddy_settings_action");
    public static final Type<BuddySettingsActionPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, BuddySettingsActionPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public BuddySettingsActionPayload decode(RegistryFriendlyByteBuf buf) {
                    return new BuddySettingsActionPayload(buf.readUtf(48), buf.readUtf(64));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BuddySettingsActionPayload payload) {
                    // Nulls go out as empty strings, so a decoded payload never holds null. The
                    // caps are 48 characters for the action and 64 for the value, and decode uses
                    // the same caps.
                    buf.writeUtf(payload.action() == null ? "" : payload.action(), 48);
                    buf.writeUtf(payload.value() == null ? "" : payload.value(), 64);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
