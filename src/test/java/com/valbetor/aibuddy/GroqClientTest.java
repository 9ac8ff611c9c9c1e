package com.valbetor.aibuddy;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;
import standin.Host;

class GroqClientTest {
    private static String failure(CompletableFuture<String> reply) {
        return assertThrows(CompletionException.class, reply::join).getCause().getMessage();
    }

    @Test
    void failuresNameWhatFailed() throws Exception {
        Host host = HostTestSupport.start("I4Groq");
        String baseUrl = AIBuddyMod.CONFIG.groqBaseUrl;
        List<GroqClient.ChatMessage> messages = List.of(new GroqClient.ChatMessage("user", "hi"));
        try {
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            AIBuddyMod.CONFIG.groqBaseUrl = "http://127.0.0.1:" + closedPort + "/openai/v1";
            assertTrue(failure(GroqClient.sendChat("stand-in", "m", messages, 50, 0.5))
                    .startsWith("cannot reach http://127.0.0.1:" + closedPort + "/openai/v1/chat/completions"));

            AIBuddyMod.CONFIG.groqBaseUrl = HostTestSupport.groqStandIn();
            assertEquals("HTTP 401: Invalid API Key", failure(GroqClient.sendChat("", "m", messages, 50, 0.5)));
            assertTrue(GroqClient.sendChat("stand-in", "m", messages, 50, 0.5).join().contains("\"hi\""));
        } finally {
            AIBuddyMod.CONFIG.groqBaseUrl = baseUrl;
            host.stop();
        }
    }
}
