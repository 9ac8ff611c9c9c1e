/*
 * Network payload asking an entity to change form. It carries the entity's network id, an integer
 * form index and a duration in ticks, each sent as a VarInt.
 */
package com.valbetor.aibuddy.network;

import com.valbetor.aibuddy.AIBuddyMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BuddyTransformPayload(int entityId, int targetFormOrdinal, int durationTicks)
        implements CustomPacketPayload {
    public static final Identifier ID = AIBuddyMod.id("buddy_transform");
    public static final Type<BuddyTransformPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, BuddyTransformPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public BuddyTransformPayload decode(RegistryFriendlyByteBuf buf) {
                    return new BuddyTransformPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BuddyTransformPayload payload) {
                    // The field order here must match decode. VarInts keep small non-negative
                    // numbers short, one byte below 128, while any negative value takes five
                    // bytes. The form index is sent as a raw number, so sender and receiver must
                    // agree on the ordering it refers to.
                    buf.writeVarInt(payload.entityId());
                    buf.writeVarInt(payload.targetFormOrdinal());
                    buf.writeVarInt(payload.durationTicks());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
