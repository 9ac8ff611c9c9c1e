package com.valbetor.aibuddy.chat;

import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyHorseEntity;
import com.valbetor.aibuddy.entity.BuddyMode;
import com.valbetor.aibuddy.entity.BuddyOwnershipRegistry;
import com.valbetor.aibuddy.entity.TransformationManager;
import com.valbetor.aibuddy.memory.NamedLocation;
import java.net.ServerSocket;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

class BuddyChatTest {
    /**
     * Re-read after each transformation, because the Buddy may then be an entity of another class.
     */
    private static BuddyCompanion buddy(Host host) {
        return (BuddyCompanion) AIBuddyMod.findBuddyFor(host.player(), 64);
    }

    @Test
    void wakeWordsGazeAndOpenConversationReachTheBuddy() {
        Host host = HostTestSupport.start("I6Talk");
        BuddyConfig config = AIBuddyMod.CONFIG;
        String name = config.buddyName;
        int timeout = config.conversationTimeoutTicks;
        boolean chat = config.chatEnabled;
        try {
            run(host, "/buddy summon");
            // Without a wake word the line goes to chat as usual and comes back as "<name> text".
            assertEquals("[to I6Talk] <I6Talk> hello all", run(host, "hello all"));
            // "buddyboy" is not a wake word: the name must stand as a word of its own.
            assertEquals("[to I6Talk] <I6Talk> buddyboy sit", run(host, "buddyboy sit"));
            String said = run(host, "buddy sit");
            // The wake word first opens a conversation, shown in the overlay, and then the order
            // is answered.
            assertTrue(said.startsWith("[overlay to I6Talk] Talking to Buddy\n[to I6Talk] Buddy: Okay. *sits*"), said);
            assertTrue(((BuddyDogEntity) buddy(host)).isOrderedToSit());
            // While a conversation is open, lines without a wake word go to the Buddy instead of
            // to chat.
            assertFalse(run(host, "nice day").contains("<I6Talk>"), "an open conversation takes any line");
            // An exit phrase closes the conversation with only the overlay and no chat echo.
            assertEquals("[overlay to I6Talk] Buddy conversation ended", run(host, "Bye!"));

            run(host, "!look");
            assertFalse(run(host, "hello you").contains("<I6Talk>"), "looking at the Buddy");
            run(host, "bye");
            // Both body and head yaw are turned half round, so the player no longer faces the
            // Buddy.
            host.player().setYRot(host.player().getYRot() + 180);
            host.player().yHeadRot = host.player().getYRot();
            assertTrue(run(host, "hello back").contains("<I6Talk> hello back"), "looking away");
            // From 12 blocks away the player still looks at the Buddy, yet the line goes to chat.
            run(host, "!tp 12.5 65 0.5");
            run(host, "!look");
            assertTrue(run(host, "hello far").contains("<I6Talk> hello far"), "beyond 8 blocks");

            // A name changed at run time is a wake word at once, even with "..." after it; the
            // reply is still labelled "Buddy".
            config.buddyName = "Max";
            // With a 30-tick timeout, the open conversation ends by itself within the 40 ticks
            // awaited.
            config.conversationTimeoutTicks = 30;
            assertTrue(run(host, "Max... stand up").contains("Buddy: Up I go."));
            assertTrue(HostTestSupport.awaitMessage(host, null, "conversation ended", 40).contains("Buddy conversation ended"));
            // With chat disabled, even the wake word passes through to chat.
            config.chatEnabled = false;
            assertEquals("[to I6Talk] <I6Talk> buddy sit", run(host, "buddy sit"));
        } finally {
            config.buddyName = name;
            config.conversationTimeoutTicks = timeout;
            config.chatEnabled = chat;
            host.stop();
        }
    }

    /**
     * The configured name is trimmed, and "buddy" works as well as the name. Case is ignored, and
     * a comma, "..." or ":" after the name is dropped. The name alone gives an empty order, while
     * a longer word, a name not at the start, or a blank line gives null. Exit phrases ignore
     * case, outer spaces and trailing punctuation. With the name set to Rex, "bye rex." is an exit
     * but "bye, buddy" is not, and "stop" never is.
     */
    @Test
    void wakeWordAndExitPhraseRules() {
        BuddyConfig config = new BuddyConfig();
        config.buddyName = " Rex ";
        assertEquals("sit", BuddyChatInterceptor.stripBuddyPrefix("Buddy, ... sit ", config));
        assertEquals("come", BuddyChatInterceptor.stripBuddyPrefix("REX: come", config));
        assertEquals("", BuddyChatInterceptor.stripBuddyPrefix(" rex ", config));
        assertNull(BuddyChatInterceptor.stripBuddyPrefix("Rexella sit", config));
        assertNull(BuddyChatInterceptor.stripBuddyPrefix("my buddy sits", config));
        assertNull(BuddyChatInterceptor.stripBuddyPrefix("   ", config));
        assertTrue(BuddyConversationManager.isExitPhrase(" That's all!! ", config));
        assertTrue(BuddyConversationManager.isExitPhrase("bye rex.", config));
        assertFalse(BuddyConversationManager.isExitPhrase("bye, buddy", config));
        assertFalse(BuddyConversationManager.isExitPhrase("stop", config));
    }

    @Test
    void fixedPhrasesAreCarriedOut() {
        Host host = HostTestSupport.start("I6Phrase");
        try {
            run(host, "/buddy summon");
            BuddyDogEntity dog = (BuddyDogEntity) buddy(host);
            run(host, "buddy sit");
            assertTrue(run(host, "buddy follow me").contains("Buddy: Right behind you!"));
            // The follow order clears the sit order given two lines earlier.
            assertFalse(dog.isOrderedToSit());
            assertTrue(run(host, "buddy remember this place as mine").contains("Remembered this place as \"mine\"."));
            NamedLocation mine = dog.getMemory().findLocation("mine");
            run(host, "!tp 20.5 65 0.5");
            run(host, "!wait 40");
            assertTrue(run(host, "buddy take me to the mine").contains("Buddy: Follow me!"));
            // Bounded at 200 ticks, so a guide that never arrives fails the assertions below
            // instead of hanging. Then the mode must be back to FOLLOW, and the squared distance
            // under 16 means within 4 blocks of the mine.
            for (int i = 0; i < 200 && dog.getMode() == BuddyMode.GUIDE; i++) {
                host.tick(1);
            }
            assertEquals(BuddyMode.FOLLOW, dog.getMode(), "the guide ends on arrival");
            assertTrue(dog.distanceToSqr(mine.x, mine.y, mine.z) < 16, "walked to the mine");

            assertTrue(run(host, "buddy find some iron").contains("Buddy: I found iron at X:"));
            assertTrue(run(host, "buddy dig here").contains("Buddy: Wait... I smell something."));
            assertTrue(dog.isDigging());
            assertTrue(run(host, "buddy stop").contains("Buddy: Okay - I'll leave it."));
            // These lines carry no wake word; the conversation opened by the earlier lines is
            // still open.
            assertEquals("[to I6Phrase] Buddy: We're in the plains biome, in the overworld.", run(host, "where are we?"));
            assertTrue(run(host, "where is your ball").contains("I don't see my ball in your inventory."));
            assertTrue(run(host, "family status").contains("No family companion is loaded nearby yet."));
            assertTrue(run(host, "buddy become a horse").contains("*starts transforming*"));
            // Exactly TRANSFORM_TICKS ticks are enough for the dog to become a horse.
            host.tick(TransformationManager.TRANSFORM_TICKS);
            assertInstanceOf(BuddyHorseEntity.class, buddy(host));
        } finally {
            host.stop();
        }
    }

    @Test
    void otherTalkGoesToTheAiBrain() throws Exception {
        Host host = HostTestSupport.start("I6Ai");
        BuddyConfig config = AIBuddyMod.CONFIG;
        String key = config.groqApiKey;
        String baseUrl = config.groqBaseUrl;
        int maxHistory = config.maxHistoryMessages;
        try {
            run(host, "/buddy summon");
            // With the config's starting key, the Buddy answers that its brain isn't set up, with
            // no request made.
            assertTrue(run(host, "buddy tell me a joke").contains("Buddy: I can't chat about that right now because my AI brain isn't set up"));

            config.groqApiKey = "stand-in";
            config.groqBaseUrl = HostTestSupport.groqStandIn();
            // History trace with a cap of 3: the first exchange stores 2 entries, the player's
            // line and the reply. The second makes 4, trimmed to 3 by dropping the oldest, which
            // leaves "how are you?" at index 1.
            config.maxHistoryMessages = 3;
            var history = AIBuddyMod.historyFor(host.player().getUUID());
            assertEquals("[to I6Ai] Buddy: Woof! \"hello there\" - I hear you, and I'm right here with you.",
                    HostTestSupport.awaitReply(host, "buddy hello there", "Buddy: Woof!"));
            // One more tick before counting, because the assertions need it after the reply has
            // shown.
            host.tick(1);
            assertEquals(2, history.size());
            HostTestSupport.awaitReply(host, "how are you?", "good question");
            host.tick(1);
            assertEquals(3, history.size());
            assertEquals("how are you?", List.copyOf(history).get(1).content(), "the oldest entry went first");

            HostTestSupport.awaitReply(host, "please transform horse", "Buddy: Okay, transform horse it is!");
            host.tick(TransformationManager.TRANSFORM_TICKS + 1);
            assertInstanceOf(BuddyHorseEntity.class, buddy(host), "the ACTION line is carried out");

            // The port is bound and then released, so nothing listens there and the request fails
            // to connect.
            try (ServerSocket closed = new ServerSocket(0)) {
                config.groqBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/openai/v1";
            }
            // The error quotes the full endpoint, which is the base URL with "/chat/completions"
            // appended.
            assertTrue(HostTestSupport.awaitReply(host, "are you there", "couldn't reach").startsWith(
                    "[to I6Ai] Buddy: I couldn't reach my AI brain. (cannot reach " + config.groqBaseUrl + "/chat/completions"));
            assertEquals(3, history.size(), "a failed request leaves the history");
        } finally {
            config.groqApiKey = key;
            config.groqBaseUrl = baseUrl;
            config.maxHistoryMessages = maxHistory;
            host.stop();
        }
    }

    @Test
    void ownerNamesAnUnnamedDogByChat() {
        Host host = HostTestSupport.start("I6Name");
        try {
            run(host, "/buddy summon");
            BuddyDogEntity dog = (BuddyDogEntity) buddy(host);
            // Interacting with an unnamed dog starts the naming prompt.
            assertTrue(run(host, "!interact").contains("[to I6Name] What should I be called?"));
            // A name that is too long is refused, and the prompt keeps waiting.
            assertTrue(run(host, "Sir Barks A Lot The Third").contains("That name doesn't quite work"));
            String said = run(host, "I'll call you Rex");
            // The lead-in is stripped, and naming also opens a conversation under the new name.
            assertTrue(said.contains("[to I6Name] Rex... I like that.") && said.contains("Talking to Rex"), said);
            assertEquals("Rex", dog.getCustomName().getString());
            // Onboarding is recorded per player in the server's ownership registry.
            assertTrue(BuddyOwnershipRegistry.get(host.server).hasCompletedOnboarding(host.player().getUUID()));

            run(host, "bye");
            // The given name now works as a wake word, followed by a comma, and labels the reply.
            assertTrue(run(host, "rex, sit").contains("[to I6Name] Rex: Okay. *sits*"), "the Buddy's own name");
            run(host, "bye");
            // "Rexy" is not the name, and naming is over, so the line reaches chat.
            assertTrue(run(host, "Rexy sit").contains("<I6Name> Rexy sit"));
            assertFalse(BuddyNamingManager.isAwaitingName(host.player().getUUID()));
        } finally {
            host.stop();
        }
    }
}
