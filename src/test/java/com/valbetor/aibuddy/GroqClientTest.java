/*
 * Runs sendChat against the test host's chat service and checks that a 401 reply fails the future
 * with the service's own error message; the configured base URL is restored afterwards.
 */
package com.valbetor.aibuddy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;
import standin.Host;

class GroqClientTest {
    @Test
    void anErrorStatusFailsWithTheServiceMessage() {
        Host host = HostTestSupport.start("I4Groq");
        String baseUrl = AIBuddyMod.CONFIG.groqBaseUrl;
        try {
            AIBuddyMod.CONFIG.groqBaseUrl = HostTestSupport.groqStandIn();
            CompletionException failure = assertThrows(CompletionException.class,
                    GroqClient.sendChat("", "m", List.of(new GroqClient.ChatMessage("user", "hi")), 50, 0.5)::join);
            // join wraps the failure in a CompletionException, whose cause carries "HTTP 401: "
            // plus the message from the error JSON.
            assertEquals("HTTP 401: Invalid API Key", failure.getCause().getMessage());
        } finally {
            AIBuddyMod.CONFIG.groqBaseUrl = baseUrl;
            host.stop();
        }
    }
}
