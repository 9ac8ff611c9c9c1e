package com.valbetor.aibuddy.ai;

import static com.valbetor.aibuddy.action.BuddyAction.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.action.ActionRequest;
import com.valbetor.aibuddy.action.BuddyAction;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.Host;

class BuddyBrainTest {
    /**
     * Builds the expected parameters from alternating key and value strings: no strings give an
     * empty map, two give one pair, and any other count is read as exactly two pairs. The message
     * doubles as the assertion label, so a failure names the phrase.
     */
    private static void expect(BuddyAction action, String message, String... keyValues) {
        Map<String, String> params = keyValues.length == 0 ? Map.of()
                : keyValues.length == 2 ? Map.of(keyValues[0], keyValues[1]) : Map.of(keyValues[0], keyValues[1], keyValues[2], keyValues[3]);
        assertEquals(new ActionRequest(action, params), BuddyBrain.matchDeterministic(message), message);
    }

    /**
     * One phrase per action family. Extra outer spaces, capitals and trailing punctuation such as
     * "!" and "?" are tolerated, as "  come here " and "Follow me!" show.
     */
    @Test
    void phraseFamilies() {
        expect(FOLLOW_PLAYER, "Follow me!");
        expect(FREE_ROAM, "go play");
        expect(COME, "  come here ");
        expect(GUARD_PLAYER, "protect me");
        expect(SIT, "sit down");
        expect(STAND, "stand up");
        expect(STAY, "stay put");
        expect(GO_HOME, "take me home");
        expect(GUIDE, "guide me home", "target", "home");
        expect(SET_HOME, "set home");
        expect(REPORT_INVENTORY, "what do i have");
        expect(REPORT_STATUS, "status");
        expect(WAG_TAIL, "wag your tail");
        expect(BARK, "speak");
        expect(JUMP, "hop");
        expect(ROLL_OVER, "roll over");
        expect(STOP, "stop");
        expect(DIG, "sniff around");
        expect(REPORT_LAST_DEATH, "where did i die");
        // Follow-up questions carry a mode, "more" or "closer", in place of a resource name.
        expect(FIND_RESOURCE, "is there more nearby", "mode", "more");
        expect(FIND_RESOURCE, "a closer one", "mode", "closer");
        expect(GUIDE_TO_RESOURCE, "show me");
        expect(FIND_RESOURCE, "can you find some iron for me?", "resource", "iron");
        expect(FIND_RESOURCE, "any diamonds nearby?", "resource", "diamonds");
        expect(FIND_RESOURCE, "where can i get coal", "resource", "coal");
        expect(FIND_RESOURCE, "show me the diamonds", "resource", "diamonds");
        expect(PLACE_MARKERS, "mark the corners");
        expect(BUILD_PLAN, "help me build a barn", "structure", "barn");
        // A build question with no recognisable structure word passes the whole message as the
        // structure.
        expect(BUILD_PLAN, "how much wood do i need", "structure", "how much wood do i need");
        // Goal phrases drop their lead-in but keep the rest: "we're building a castle" keeps
        // "building", while "we are working on the farm" drops "working on".
        expect(SET_BUILD_GOAL, "remember, we're building a castle", "goal", "building a castle");
        expect(SET_BUILD_GOAL, "we are working on the farm", "goal", "the farm");
        expect(REPORT_GOAL, "what's our goal");
        expect(REMEMBER_LOCATION, "remember this place as lake", "name", "lake");
        expect(REMEMBER_LOCATION, "call this place spawn", "name", "spawn");
        expect(REMEMBER_LOCATION, "save this portal", "name", "portal");
        expect(REMEMBER_LOCATION, "this is my farm", "name", "farm");
        // Guiding to a remembered place needs two parameters, target "location" and the name,
        // whereas home at 170 needs only the target.
        expect(GUIDE, "take me to the mine", "target", "location", "name", "mine");
        expect(NAVIGATE_LOCATION, "goto base", "name", "base");
        expect(LIST_LOCATIONS, "what places do you remember");
        expect(SCAN_HOSTILE_MOBS, "is it safe");
        expect(TRANSFORM_HORSE, "i want to ride");
        expect(TRANSFORM_BIRD, "turn into a bird");
        expect(TRANSFORM_DOG, "go back to normal");
        expect(TAKE_OFF, "fly");
        expect(LAND, "land now");
        // A sentence that only shares a lead-in with a phrase ("this is", as in "this is my farm")
        // gives null, not a near match.
        assertNull(BuddyBrain.matchDeterministic("this is a nice day"));
        // isWhereAreWe is a separate check; a "where is" question is not one and navigates
        // instead, as 223 shows.
        assertTrue(BuddyBrain.isWhereAreWe("Where are we?"));
        assertFalse(BuddyBrain.isWhereAreWe("where is the base"));
    }

    /**
     * Each message holds words from two families, and the narrower family must win. For example,
     * "come follow me" contains both "come" and "follow me" but must give FOLLOW_PLAYER, so any
     * change to the checks must keep these results.
     */
    @Test
    void narrowerPhrasesWinOverBroaderChecks() {
        expect(FOLLOW_PLAYER, "come follow me");
        expect(GUARD_PLAYER, "stand guard");
        expect(SIT, "sit and stay");
        // Remembering a place called "home" sets home instead of saving a named location.
        expect(SET_HOME, "remember this place as home");
        expect(STOP, "stop digging");
        expect(DIG, "find something");
        // Where-I-died and my-home targets carry their own target value rather than a location
        // name.
        expect(GUIDE, "take me to where i died", "target", "death");
        expect(GUIDE, "take me to my home", "target", "home");
        expect(FIND_RESOURCE, "where is the iron", "resource", "iron");
        expect(NAVIGATE_LOCATION, "where is the base", "name", "base");
        expect(TRANSFORM_HORSE, "become a horse");
        expect(TRANSFORM_BIRD, "Become a bird");
        expect(TRANSFORM_DOG, "become a dog please");
    }

    /**
     * Joins the returned future, so every step sees a finished reply. A fresh empty history keeps
     * earlier questions from shaping later replies.
     */
    private static BuddyBrain.Reply ask(Host host, BuddyConfig config, String message) {
        return BuddyBrain.askGroq(host.player(), null, config, new ArrayDeque<>(), message).join();
    }

    /**
     * Key and prompt are set on a local config, while the address is changed on AIBuddyMod.CONFIG,
     * so the request takes its address from the mod's config.
     */
    @Test
    void actionLineIsCarriedOnlyWhenAllowedAndAlwaysCut() throws Exception {
        Host host = HostTestSupport.start("I4Brain");
        String baseUrl = AIBuddyMod.CONFIG.groqBaseUrl;
        // Port 0 lets the system pick a free loopback port. The server is created before the try
        // so that finally can stop it.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            AIBuddyMod.CONFIG.groqBaseUrl = HostTestSupport.groqStandIn();
            BuddyConfig config = new BuddyConfig();
            config.groqApiKey = "stand-in";
            BuddyBrain.Reply sit = ask(host, config, "please sit");
            // The ACTION line is cut from the shown text, but its word survives as the SIT action.
            assertEquals("Okay, sit it is!", sit.text());
            assertEquals(ActionRequest.of(SIT), sit.action());
            BuddyBrain.Reply plain = ask(host, config, "hello there");
            assertNull(plain.action());
            assertFalse(plain.text().contains("ACTION"));

            // The stand-in answers with the first ACTION word list it is given: a word the mod
            // knows but the model may not trigger, and one the mod does not know.
            config.systemPrompt = "You are {name}. ACTION: SCAN_HOSTILE_MOBS, FLY_AWAY.";
            // Both words come back in the text, but neither becomes an action: one may not be
            // triggered by the model, and the other is unknown.
            for (String said : new String[] {"scan hostile mobs", "fly away"}) {
                BuddyBrain.Reply refused = ask(host, config, said);
                assertEquals("Okay, " + said + " it is!", refused.text());
                assertNull(refused.action(), said);
            }

            // Replies with nothing but a padded, lower-case ACTION line, so the reply shows that
            // case and spaces are ignored and that a text emptied by the cut shows "...".
            echo.createContext("/", exchange -> {
                byte[] body = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"  action: sit \"}}]}"
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            echo.start();
            // No "/openai/v1" suffix is needed here, because the handler on "/" takes every path.
            AIBuddyMod.CONFIG.groqBaseUrl = "http://127.0.0.1:" + echo.getAddress().getPort();
            BuddyBrain.Reply only = ask(host, config, "anything");
            assertEquals("...", only.text());
            assertEquals(ActionRequest.of(SIT), only.action());
        } finally {
            AIBuddyMod.CONFIG.groqBaseUrl = baseUrl;
            echo.stop(0);
            host.stop();
        }
    }
}
