package com.valbetor.aibuddy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GroqStandIn;
import standin.Host;

/**
 * Starts the host console as the README's start does, in a fresh world folder, without the real
 * time between ticks. The mod itself starts once per test run, as it does once per game.
 */
public final class HostTestSupport {
    /** How long a reply from another thread may take on a busy machine. */
    public static final int REPLY_SECONDS = 30;
    private static String groqBaseUrl;

    private HostTestSupport() {
    }

    public static Host start(String playerName) {
        try {
            Path dir = Files.createTempDirectory("aibuddy-test");
            Host host = Host.start(dir.resolve("world"), dir.resolve("config"), playerName);
            host.tickMillis = 0;
            return host;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new server on the same world folder, as after !quit and a new start. */
    public static Host restart(Host host, Path worldDir) {
        host.stop();
        Host again = Host.start(worldDir, worldDir.resolveSibling("config"), host.playerName);
        again.tickMillis = 0;
        return again;
    }

    /** Runs one console line and returns what the player was told meanwhile, one line each. */
    public static String run(Host host, String line) {
        List<String> messages = host.player().receivedMessages();
        int before = messages.size();
        host.run(line);
        // receivedMessages() is a copy: read it again to see what came meanwhile.
        messages = host.player().receivedMessages();
        return String.join("\n", messages.subList(before, messages.size()));
    }

    /**
     * Runs one console line (none if null), then ticks until the player has been told fragment
     * since the line began: at most maxTicks, for what the game's own ticks bring.
     */
    public static String awaitMessage(Host host, String line, String fragment, int maxTicks) {
        int[] ticks = {0};
        return await(host, line, fragment, () -> ticks[0]++ < maxTicks, 0);
    }

    /**
     * The same for a reply made on another thread (Groq, speech, transcription): ticks with a
     * little real time between them, for as long as a busy machine may need.
     */
    public static String awaitReply(Host host, String line, String fragment) {
        long deadline = System.nanoTime() + REPLY_SECONDS * 1_000_000_000L;
        return await(host, line, fragment, () -> System.nanoTime() < deadline, 20);
    }

    private static String await(Host host, String line, String fragment, BooleanSupplier goOn, long sleepMillis) {
        int before = host.player().receivedMessages().size();
        if (line != null) {
            host.run(line);
        }
        while (true) {
            // receivedMessages() is a copy: read it again to see what came meanwhile.
            List<String> messages = host.player().receivedMessages();
            for (String message : messages.subList(before, messages.size())) {
                if (message.contains(fragment)) {
                    return message;
                }
            }
            if (!goOn.getAsBoolean()) {
                throw new AssertionError("never told \"" + fragment + "\"; told: " + messages.subList(before, messages.size()));
            }
            host.tick(1);
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The Groq stand-in on a free loopback port, started once; returns its base address. */
    public static synchronized String groqStandIn() {
        if (groqBaseUrl == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                socket.close();
                GroqStandIn.main(new String[] {String.valueOf(port)});
                groqBaseUrl = "http://127.0.0.1:" + port + "/openai/v1";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return groqBaseUrl;
    }
}
