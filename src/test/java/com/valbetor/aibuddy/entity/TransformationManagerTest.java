package com.valbetor.aibuddy.entity;

import static com.valbetor.aibuddy.entity.TransformationManager.Result.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.network.BuddyTransformPayload;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

class TransformationManagerTest {
    private static TransformationManager.Result transform(ServerPlayer player, Mob buddy, CompanionForm target) {
        return TransformationManager.transform(player, buddy, target, AIBuddyMod.CONFIG).result();
    }

    @Test
    void sameBuddyContinuesInTheNewBodyAndRefusalsHold() {
        Host host = HostTestSupport.start("I4Morph");
        ServerPlayer player = host.player();
        List<CustomPacketPayload> sent = new ArrayList<>();
        ServerPlayNetworking.CLIENT_RECEIVERS.put(BuddyTransformPayload.TYPE, (to, payload) -> sent.add(payload));
        try {
            HostTestSupport.run(host, "/buddy summon");
            Mob dog = (Mob) AIBuddyMod.findBuddyFor(player, 64);
            UUID id = ((BuddyCompanion) dog).getIdentity().persistentId;
            assertTrue(HostTestSupport.run(host, "/buddy transform horse").contains("watch this!"));
            assertEquals(List.of(new BuddyTransformPayload(dog.getId(), CompanionForm.HORSE.ordinal(),
                    TransformationManager.TRANSFORM_TICKS)), sent);
            assertEquals(ON_COOLDOWN, transform(player, dog, CompanionForm.BIRD), "the morph is under way");

            host.tick(TransformationManager.TRANSFORM_TICKS);
            Mob horse = (Mob) AIBuddyMod.findBuddyFor(player, 64);
            assertInstanceOf(BuddyHorseEntity.class, horse);
            assertTrue(dog.isRemoved());
            assertEquals(id, ((BuddyCompanion) horse).getIdentity().persistentId);
            BuddyOwnershipRegistry registry = BuddyOwnershipRegistry.get(host.server);
            assertEquals(id, registry.identityFor(player.getUUID()));
            assertEquals("HORSE", registry.getEntry(player.getUUID()).form);

            assertEquals(NO_BUDDY, transform(player, dog, CompanionForm.BIRD));
            assertEquals(ALREADY_THAT_FORM, transform(player, horse, CompanionForm.HORSE));
            ServerPlayer other = new ServerPlayer(host.server, host.server.overworld(), "I4Other", UUID.randomUUID());
            assertEquals(NOT_OWNER, transform(other, horse, CompanionForm.DOG));
            player.startRiding(horse);
            assertEquals(MUST_DISMOUNT, transform(player, horse, CompanionForm.DOG));
            player.stopRiding();

            host.tick(TransformationManager.COOLDOWN_TICKS);
            BlockPos at = player.blockPosition();
            for (int i = 0; i < 15 * 15 * 4; i++) {
                player.level().setBlock(at.offset(i % 15 - 7, i / 225 - 2, i / 15 % 15 - 7), Blocks.STONE.defaultBlockState());
            }
            assertEquals(NO_ROOM, transform(player, horse, CompanionForm.DOG));
        } finally {
            ServerPlayNetworking.CLIENT_RECEIVERS.remove(BuddyTransformPayload.TYPE);
            host.stop();
        }
    }
}
