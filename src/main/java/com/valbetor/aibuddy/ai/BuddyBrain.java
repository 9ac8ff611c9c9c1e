/*
 * Turns a player's chat message into a companion action, either by matching fixed phrases and
 * regular expressions locally or by asking the Groq chat service. matchDeterministic tries its
 * rules in a fixed order and returns the first hit, or null. askGroq builds a prompt from the
 * configured persona, ACTION_INSTRUCTIONS, a situation summary and prior history. parseReply then
 * strips an ACTION line from the answer and keeps it only if it names an allowed action. The
 * instruction text and AI_TRIGGERABLE list the same 21 actions, so a change to one needs the same
 * change to the other.
 */
package com.valbetor.aibuddy.ai;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.GroqClient;
import com.valbetor.aibuddy.action.ActionRequest;
import com.valbetor.aibuddy.action.BuddyAction;
import com.valbetor.aibuddy.entity.BuddyCompanion;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

public final class BuddyBrain {
    private BuddyBrain() {
    }

    /**
     * Actions the model's ACTION line may trigger; parseReply drops any other name it finds. The
     * actions are always built with empty params, because the reply line carries only a name.
     */
    private static final Set<BuddyAction> AI_TRIGGERABLE = EnumSet.of(
        BuddyAction.FOLLOW_PLAYER,
        BuddyAction.FREE_ROAM,
        BuddyAction.STAY,
        BuddyAction.GUARD_PLAYER,
        BuddyAction.COME,
        BuddyAction.SIT,
        BuddyAction.STAND,
        BuddyAction.GO_HOME,
        BuddyAction.SET_HOME,
        BuddyAction.WAG_TAIL,
        BuddyAction.BARK,
        BuddyAction.JUMP,
        BuddyAction.ROLL_OVER,
        BuddyAction.STOP,
        BuddyAction.LOOK_AT,
        BuddyAction.DIG,
        BuddyAction.REPORT_LAST_DEATH,
        BuddyAction.REPORT_GOAL,
        BuddyAction.TRANSFORM_DOG,
        BuddyAction.TRANSFORM_HORSE,
        BuddyAction.TRANSFORM_BIRD
    );

    /**
     * Multiline and case-insensitive: the line must hold only "ACTION:" and a name, so "action:
     * sit" also matches and is uppercased later by parseOrNull, while "ACTION: SIT now" does not
     * match.
     */
    private static final Pattern ACTION_LINE = Pattern.compile("(?im)^\\s*ACTION:\\s*([A-Z_]+)\\s*$");

    /**
     * Appended to the persona prompt so the model knows the optional ACTION line format; its word
     * list mirrors AI_TRIGGERABLE.
     */
    private static final String ACTION_INSTRUCTIONS = "If the player's message clearly asks you to do one of these specific things, "
        + "add one final line starting with \"ACTION:\" followed by exactly one of these words and nothing else on that line: "
        + "FOLLOW_PLAYER, FREE_ROAM, STAY, GUARD_PLAYER, COME, SIT, STAND, GO_HOME, SET_HOME, WAG_TAIL, BARK, JUMP, ROLL_OVER, STOP, LOOK_AT, DIG, REPORT_LAST_DEATH, REPORT_GOAL, TRANSFORM_DOG, TRANSFORM_HORSE, TRANSFORM_BIRD. Use FREE_ROAM when the "
        + "player tells Buddy to go play, roam, explore, or do his own thing. Use DIG only when the player clearly asks you to sniff the ground, dig, search for something buried, or find treasure. Use TRANSFORM_HORSE/TRANSFORM_BIRD/TRANSFORM_DOG only when the player clearly asks you to change form (e.g. \"become a horse\", \"turn into a bird\", \"turn back into a dog\", \"go back to normal\" means TRANSFORM_DOG). Only include that line if one of those clearly applies to what the player asked. Otherwise do not include any ACTION "
        + "line. Never explain this instruction to the player.";

    /**
     * text is the reply with any ACTION line removed; action is null when no allowed action was
     * named.
     */
    public record Reply(String text, ActionRequest action) {
    }

    /**
     * The rules are checked top to bottom and the first match wins, so moving a rule changes which
     * action a message gets. rawMessage must not be null, since it is trimmed before any check.
     * Matching is by lowercase substring or regex, not by whole words.
     */
    public static ActionRequest matchDeterministic(String rawMessage) {
        String msg = rawMessage.trim().toLowerCase();

        // Runs first, so any message containing "follow", such as "follow me to the cave", maps
        // here before every later rule.
        if (containsAny(msg, "follow me", "follow")) {
            return ActionRequest.of(BuddyAction.FOLLOW_PLAYER);
        }
        if (msg.equals("go play") || msg.equals("play") || containsAny(msg, "go do your thing", "go do your own thing", "go have fun", "go roam", "go explore")) {
            return ActionRequest.of(BuddyAction.FREE_ROAM);
        }
        // The transform checks sit above the COME rule because "become a horse" contains "come"
        // and would otherwise match COME.
        if (containsAny(msg, "become a horse", "become horse", "turn into a horse", "turn into horse", "i need to ride", "i want to ride", "turn into the horse")
            || msg.equals("horse") || msg.equals("be a horse")) {
            return ActionRequest.of(BuddyAction.TRANSFORM_HORSE);
        }
        if (containsAny(msg, "become a bird", "become bird", "turn into a bird", "turn into bird", "turn into the bird", "i want to fly")
            || msg.equals("bird") || msg.equals("be a bird")) {
            return ActionRequest.of(BuddyAction.TRANSFORM_BIRD);
        }
        if (containsAny(msg, "turn back into a dog", "turn into a dog", "become a dog", "go back to normal", "back to dog form", "turn back to normal", "turn back into dog")
            || msg.equals("dog") || msg.equals("be a dog")) {
            return ActionRequest.of(BuddyAction.TRANSFORM_DOG);
        }
        // Substring match: "come down here" and "come on" both land here, since "come" alone is
        // among the needles.
        if (containsAny(msg, "come here", "come", "get down here", "come down here")) {
            return ActionRequest.of(BuddyAction.COME);
        }
        if (containsAny(msg, "guard me", "protect me", "guard")) {
            return ActionRequest.of(BuddyAction.GUARD_PLAYER);
        }
        if (containsAny(msg, "sit down", "sit")) {
            return ActionRequest.of(BuddyAction.SIT);
        }
        if (containsAny(msg, "stand up", "stand")) {
            return ActionRequest.of(BuddyAction.STAND);
        }
        if (containsAny(msg, "stay here", "stay put", "stay")) {
            return ActionRequest.of(BuddyAction.STAY);
        }
        // "take me home" is caught here as GO_HOME, before the generic "take me to" rule further
        // down could see it.
        if (containsAny(msg, "take me home", "go home") || msg.equals("home")) {
            return ActionRequest.of(BuddyAction.GO_HOME);
        }
        // Guiding differs from GO_HOME: it yields GUIDE with target "home" instead of sending the
        // companion home.
        if (containsAny(msg, "guide me home", "lead me home", "walk me home")) {
            return new ActionRequest(BuddyAction.GUIDE, java.util.Map.of("target", "home"));
        }
        // This precedes the "remember this as" rule below, so "remember this place as home"
        // becomes SET_HOME rather than a location named "home".
        if (containsAny(msg, "remember this place as home", "set home", "remember this as home")) {
            return ActionRequest.of(BuddyAction.SET_HOME);
        }
        if (containsAny(msg, "what do i have", "what's in my inventory", "check my inventory")) {
            return ActionRequest.of(BuddyAction.REPORT_INVENTORY);
        }
        if (msg.equals("status")) {
            return ActionRequest.of(BuddyAction.REPORT_STATUS);
        }
        if (containsAny(msg, "wag your tail", "wag tail", "wag")) {
            return ActionRequest.of(BuddyAction.WAG_TAIL);
        }
        if (msg.equals("bark") || msg.equals("speak") || containsAny(msg, "give me a bark", "bark for me")) {
            return ActionRequest.of(BuddyAction.BARK);
        }
        if (msg.equals("jump") || msg.equals("hop") || containsAny(msg, "jump up", "do a jump")) {
            return ActionRequest.of(BuddyAction.JUMP);
        }
        if (msg.equals("roll over") || msg.equals("rollover") || containsAny(msg, "do a roll", "roll for me")) {
            return ActionRequest.of(BuddyAction.ROLL_OVER);
        }
        // These phrases are checked before the DIG rule, so "stop digging" gives STOP even though
        // it contains "dig".
        if (containsAny(msg, "stop digging", "quit digging", "leave it", "leave that", "stop dig")) {
            return ActionRequest.of(BuddyAction.STOP);
        }
        // Only the exact word "stop" counts here, so "don't stop" falls through to later rules.
        if (msg.equals("stop")) {
            return ActionRequest.of(BuddyAction.STOP);
        }
        if (msg.equals("dig") || msg.equals("find something") || containsAny(msg, "find treasure", "look for treasure", "search the ground", "sniff around", "sniff the ground", "dig here", "start digging")) {
            return ActionRequest.of(BuddyAction.DIG);
        }
        if (containsAny(msg, "where did i die", "where was my last death", "where's my last death")) {
            return ActionRequest.of(BuddyAction.REPORT_LAST_DEATH);
        }
        // Placed ahead of the generic "take me to" rule, so "take me to my death" becomes a death
        // guide rather than a location named "death".
        if (containsAny(msg, "take me to my death", "take me to where i died", "guide me to my death", "guide me to where i died")) {
            return new ActionRequest(BuddyAction.GUIDE, java.util.Map.of("target", "death"));
        }
        if (containsAny(msg, "is there more nearby", "anything else nearby", "more nearby", "is there more")) {
            return new ActionRequest(BuddyAction.FIND_RESOURCE, java.util.Map.of("mode", "more"));
        }
        if (containsAny(msg, "find something closer", "something closer", "closer one", "a closer one")) {
            return new ActionRequest(BuddyAction.FIND_RESOURCE, java.util.Map.of("mode", "closer"));
        }
        // Exact phrases only; "lead me to it" is caught here before the "lead me to" rule below
        // could treat "it" as a place name.
        if (msg.equals("show me") || msg.equals("show me it") || msg.equals("show me that") || msg.equals("take me there") || msg.equals("lead me there") || msg.equals("lead me to it") || msg.equals("where was it") || msg.equals("where was that")) {
            return ActionRequest.of(BuddyAction.GUIDE_TO_RESOURCE);
        }
        // Unanchored at the start, so "can you find some iron nearby?" matches. The lazy group
        // stops before an optional " nearby" or " for me" and the trailing "?", giving resource
        // "iron".
        Matcher find = Pattern.compile("(?:find|look for|search for)\\s+(?:some\\s+)?([a-z ]+?)(?:\\s+nearby|\\s+for me)?\\??$").matcher(msg);
        if (find.find()) {
            return new ActionRequest(BuddyAction.FIND_RESOURCE, java.util.Map.of("resource", find.group(1).trim()));
        }
        // "any coal nearby?" gives resource "coal"; the phrase must end the message, apart from an
        // optional "?".
        Matcher anyNearby = Pattern.compile("any\\s+([a-z ]+?)\\s+nearby\\??$").matcher(msg);
        if (anyNearby.find()) {
            return new ActionRequest(BuddyAction.FIND_RESOURCE, java.util.Map.of("resource", anyNearby.group(1).trim()));
        }
        Matcher whereCanIGet = Pattern.compile("where can i (?:get|find)\\s+(?:some\\s+)?([a-z ]+?)\\??$").matcher(msg);
        if (whereCanIGet.find()) {
            return new ActionRequest(BuddyAction.FIND_RESOURCE, java.util.Map.of("resource", whereCanIGet.group(1).trim()));
        }
        // Accepted only when the catalog knows the name; otherwise "where is my base" falls
        // through to the navigation rule below.
        Matcher whereIsResource = Pattern.compile("where (?:is|are)\\s+(?:the |a |an |some )?([a-z ]+?)\\??$").matcher(msg);
        if (whereIsResource.find() && com.valbetor.aibuddy.util.ResourceCatalog.lookup(whereIsResource.group(1).trim()) != null) {
            return new ActionRequest(BuddyAction.FIND_RESOURCE, java.util.Map.of("resource", whereIsResource.group(1).trim()));
        }
        // The catalog check keeps "show me" phrases for unknown names from becoming resource
        // searches; the exact "show me" forms were already handled above.
        Matcher showMeResource = Pattern.compile("show me\\s+(?:the |a |an |some )?([a-z ]+?)\\??$").matcher(msg);
        if (showMeResource.find() && com.valbetor.aibuddy.util.ResourceCatalog.lookup(showMeResource.group(1).trim()) != null) {
            return new ActionRequest(BuddyAction.FIND_RESOURCE, java.util.Map.of("resource", showMeResource.group(1).trim()));
        }
        if (containsAny(msg, "place markers", "mark the corners", "show me where to build")) {
            return ActionRequest.of(BuddyAction.PLACE_MARKERS);
        }
        // Everything after the optional article becomes the structure, so "help me build a big
        // house" gives "big house".
        Matcher helpBuild = Pattern.compile("help me build (?:a |an )?(.*)").matcher(msg);
        if (helpBuild.find()) {
            return new ActionRequest(BuddyAction.BUILD_PLAN, java.util.Map.of("structure", helpBuild.group(1).trim()));
        }
        // For these fixed questions the whole lowercased message is passed on as the structure.
        if (containsAny(msg, "how much wood do i need", "how much cobblestone do i need", "can i build an enchanting room", "can i build a house", "can i build a barn")) {
            return new ActionRequest(BuddyAction.BUILD_PLAN, java.util.Map.of("structure", msg));
        }
        // The "building " prefix is restored, so "remember, we're building a castle" stores the
        // goal "building a castle".
        Matcher goalSet = Pattern.compile("(?:remember,? )?we(?:'re| are) building (.+)").matcher(msg);
        if (goalSet.find()) {
            return new ActionRequest(BuddyAction.SET_BUILD_GOAL, java.util.Map.of("goal", "building " + goalSet.group(1).trim()));
        }
        // Here the goal is kept as spoken, so "we are working on the farm" stores "the farm".
        Matcher goalSetGeneric = Pattern.compile("(?:remember,? )?we(?:'re| are) working on (.+)").matcher(msg);
        if (goalSetGeneric.find()) {
            return new ActionRequest(BuddyAction.SET_BUILD_GOAL, java.util.Map.of("goal", goalSetGeneric.group(1).trim()));
        }
        if (containsAny(msg, "what were we working on", "what are we working on", "what's our goal", "what is our goal", "what's our project")) {
            return ActionRequest.of(BuddyAction.REPORT_GOAL);
        }
        Matcher rememberAs = Pattern.compile("remember this (?:place )?as (.+)").matcher(msg);
        if (rememberAs.find()) {
            return new ActionRequest(BuddyAction.REMEMBER_LOCATION, java.util.Map.of("name", rememberAs.group(1).trim()));
        }
        Matcher callThisPlace = Pattern.compile("call this place (.+)").matcher(msg);
        if (callThisPlace.find()) {
            return new ActionRequest(BuddyAction.REMEMBER_LOCATION, java.util.Map.of("name", callThisPlace.group(1).trim()));
        }
        if (containsAny(msg, "save this portal", "remember this portal")) {
            return new ActionRequest(BuddyAction.REMEMBER_LOCATION, java.util.Map.of("name", "portal"));
        }
        // Anchored to the whole message and limited to six names, so "this is my farm" stores
        // "farm" but "this is my farm now" does not match.
        Matcher thisIsThe = Pattern.compile("^this is (?:the |my )(village|mine|base|farm|portal|home)$").matcher(msg);
        if (thisIsThe.find()) {
            return new ActionRequest(BuddyAction.REMEMBER_LOCATION, java.util.Map.of("name", thisIsThe.group(1).trim()));
        }
        // "take me to the mine" gives GUIDE with target "location" and name "mine"; a bare "home"
        // after the optional article switches to the home target instead.
        Matcher takeMeTo = Pattern.compile("(?:take me to|guide me to|lead me to)\\s+(?:the |my )?(.+)").matcher(msg);
        if (takeMeTo.find()) {
            String name = takeMeTo.group(1).trim();
            if (name.equals("home")) {
                return new ActionRequest(BuddyAction.GUIDE, java.util.Map.of("target", "home"));
            }
            return new ActionRequest(BuddyAction.GUIDE, java.util.Map.of("target", "location", "name", name));
        }
        // "go ?to" accepts both "go to" and "goto"; "how far is the village" navigates to
        // "village".
        Matcher goTo = Pattern.compile("(?:where is|how far is|go ?to)\\s+(?:the |my )?(.+)").matcher(msg);
        if (goTo.find()) {
            return new ActionRequest(BuddyAction.NAVIGATE_LOCATION, java.util.Map.of("name", goTo.group(1).trim()));
        }
        // The lone needle "locations" matches any message containing the word, not just these
        // requests.
        if (containsAny(msg, "list locations", "what places do you remember", "locations")) {
            return ActionRequest.of(BuddyAction.LIST_LOCATIONS);
        }
        if (containsAny(msg, "are there zombies", "any hostile", "any mobs", "is it safe")) {
            return ActionRequest.of(BuddyAction.SCAN_HOSTILE_MOBS);
        }
        // "i want to fly" never reaches here, because the bird transform rule above claims it
        // first.
        if (msg.equals("fly") || containsAny(msg, "take off", "fly up")) {
            return ActionRequest.of(BuddyAction.TAKE_OFF);
        }
        if (msg.equals("land") || containsAny(msg, "land here", "land now")) {
            return ActionRequest.of(BuddyAction.LAND);
        }
        // null means no local rule applied, leaving the caller to choose what happens next.
        return null;
    }

    /**
     * A separate check that is not part of matchDeterministic; it uses the same substring
     * matching, and rawMessage must not be null.
     */
    public static boolean isWhereAreWe(String rawMessage) {
        String msg = rawMessage.trim().toLowerCase();
        return containsAny(msg, "where are we", "what biome", "is it getting dark");
    }

    /**
     * Returns true as soon as any needle occurs anywhere in the haystack, so a short needle such
     * as "follow" already covers the longer ones listed with it.
     */
    private static boolean containsAny(String haystack, String... needles) {
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the request and returns at once; the reply arrives through the future. history is
     * only read here, so recording this exchange is left to the caller.
     */
    public static CompletableFuture<Reply> askGroq(
        ServerPlayer player,
        BuddyCompanion buddy,
        BuddyConfig config,
        Deque<GroqClient.ChatMessage> history,
        String userMessage
    ) {
        // The situation summary is rebuilt on every call, so it reflects the player and companion
        // at the moment of asking.
        String context = GroqContextBuilder.build(player, buddy, config);
        List<GroqClient.ChatMessage> messages = new ArrayList<>();
        // Message order is persona plus action instructions, then the situation, then the past
        // turns in the deque's iteration order, and the new user message last.
        messages.add(new GroqClient.ChatMessage("system", config.promptWithName() + " " + ACTION_INSTRUCTIONS));
        messages.add(new GroqClient.ChatMessage("system", "Current situation: " + context));
        messages.addAll(history);
        messages.add(new GroqClient.ChatMessage("user", userMessage));
        // thenApply parses only a successful reply; if the request fails, the returned future
        // completes exceptionally and parseReply is skipped.
        return GroqClient.sendChat(config.groqApiKey, config.model, messages, config.maxTokens, config.temperature)
            .thenApply(BuddyBrain::parseReply);
    }

    /**
     * For "Sure thing!\nACTION: SIT", the match is the second line, SIT is allowed, and the text
     * becomes "Sure thing!". A disallowed name such as REPORT_STATUS is still stripped but yields
     * no action. Only the first ACTION line found is handled.
     */
    private static Reply parseReply(String rawReply) {
        Matcher matcher = ACTION_LINE.matcher(rawReply);
        ActionRequest action = null;
        String text = rawReply;
        if (matcher.find()) {
            BuddyAction parsed = BuddyAction.parseOrNull(matcher.group(1));
            if (parsed != null && AI_TRIGGERABLE.contains(parsed)) {
                action = ActionRequest.of(parsed);
            }
            // The matched line is cut out whether or not its name was accepted, so the player
            // never sees the raw instruction line.
            text = (rawReply.substring(0, matcher.start()) + rawReply.substring(matcher.end())).trim();
        }
        // A reply made up only of an ACTION line would leave nothing to show, so "..." is used in
        // its place.
        if (text.isBlank()) {
            text = "...";
        }
        return new Reply(text, action);
    }
}
