/*
 * Launches the host in a child JVM, feeds it two commands on standard input, and checks its log
 * lines and the config file it writes. It then starts a host in this JVM and checks that the mod's
 * entity types, items and payload types are registered, and that the three levels load in order.
 */
package com.valbetor.aibuddy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J0: the README's start command in a process of its own, then what the start registered. */
class HostStartTest {
    @Test
    void theReadmeStartLoadsTheModAndRegistersItsParts() throws Exception {
        Path dir = Files.createTempDirectory("aibuddy-start");
        // The build must already have written target/classpath.txt; it is added after
        // target/classes.
        String classPath = Path.of("target/classes").toAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/classpath.txt")).strip();
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.Host", dir.resolve("world").toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the commands is the end of input, which the host answers by saving
        // and stopping.
        process.getOutputStream().write("/buddy\n/buddy summon\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Reading all output before waitFor drains the merged pipe, so a busy child cannot block
        // on a full buffer.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The key status is "not set" because the fresh directory has no config with a key.
        assertTrue(out.contains("[AI Buddy] Loaded. Groq key status: not set"), out);
        assertTrue(out.contains("[host] Steve joined the game"), out);
        assertTrue(out.contains("[to Steve] Buddy has arrived!"), out);
        assertTrue(out.strip().endsWith("[host] saved and stopped"), "the end of input saves and stops");
        // The config is written under run/config inside the working directory set above.
        assertTrue(Files.exists(dir.resolve("run/config/aibuddy.json")));

        Host host = HostTestSupport.start("I5Start");
        try {
            for (String type : new String[] {"buddy_dog", "buddy_horse", "buddy_bird", "buddy_family_dog"}) {
                assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(AIBuddyMod.id(type)), type);
            }
            assertNotNull(BuiltInRegistries.ITEM.getValue(AIBuddyMod.id("buddy_ball")));
            assertNotNull(BuiltInRegistries.ITEM.getValue(AIBuddyMod.id("buddy_whistle")));
            // Three payload types go from server to client, and the next loop checks the two that
            // go from client to server.
            for (String id : new String[] {"buddy_voice", "buddy_transform", "buddy_settings_snapshot"}) {
                assertTrue(PayloadTypeRegistry.clientboundPlay().isRegistered(new CustomPacketPayload.Type<>(AIBuddyMod.id(id))), id);
            }
            for (String id : new String[] {"buddy_voice_input", "buddy_settings_action"}) {
                assertTrue(PayloadTypeRegistry.serverboundPlay().isRegistered(new CustomPacketPayload.Type<>(AIBuddyMod.id(id))), id);
            }
            List<String> levels = new ArrayList<>();
            host.server.getAllLevels().forEach(level -> levels.add(level.dimension().identifier().toString()));
            // The exact order of the three dimensions is asserted, not only their presence.
            assertEquals(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"), levels);
        } finally {
            host.stop();
        }
    }
}
