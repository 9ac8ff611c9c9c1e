/*
 * Decides how the Buddy answers one player message. A chain of exact-phrase checks runs first, and
 * each match is answered synchronously; only a message that matches none of them and passes the
 * configuration checks becomes an asynchronous Groq request. The Buddy is taken from the supplier
 * at entry and fetched again when the reply arrives, because the entity may have changed while the
 * request was pending. Every outcome goes through speak, and the per-player history is written
 * only inside the completion callback, on the server thread.
 */
package com.valbetor.aibuddy.chat;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.GroqClient;
import com.valbetor.aibuddy.action.ActionExecutor;
import com.valbetor.aibuddy.action.ActionRequest;
import com.valbetor.aibuddy.ai.BuddyBrain;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.family.BuddyFamilyManager;
import com.valbetor.aibuddy.item.BuddyBallItem;
import com.valbetor.aibuddy.voice.BuddyVoiceService;

import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared pipeline that turns a player message into a Buddy reply.
 *
 * Routing order:
 *   1. ball and family requests (ball locator, litter, puppy/mate naming, meeting,
 *      recall, status) -> answered locally
 *   2. location question      -> biome and dimension answered locally
 *   3. deterministic command  -> execute immediately, speak the result - no AI
 *      round-trip used at all for these
 *   4. AI talk/mixed          -> Groq request; speak the reply, keep it in the history
 *      and execute any returned action
 */
public final class BuddyChatRouter {
    private BuddyChatRouter() {}

    /**
     * @param onReply       sink for the Buddy's replies
     * @param onError       sink for error notices
     */
    public static void handle(ServerPlayer player, MinecraftServer server, String message,
                              BuddyConfig config, Supplier<BuddyCompanion> buddySupplier,
                              Consumer<String> onReply, Consumer<String> onError) {
        // The Buddy is resolved once here and may be null. The ball and family routes need it, but
        // the location answer, deterministic commands and the AI path still run and receive null.
        BuddyCompanion buddy = buddySupplier.get();
        if (buddy instanceof BuddyDogEntity dog) {
            dog.markOwnerInteraction();
        }
        // Speak by Buddy name once onboarding gave the Dog one; fall back to the
        // configured prefix for an anonymous summon.
        String prefix = buddy != null && buddy.getIdentity().name != null
                ? buddy.getIdentity().name : config.chatPrefix;

        // When chat is disabled, this fixed notice is the whole response: no turning, no routing
        // and no request.
        if (!config.chatEnabled) {
            String reply = "I am not chatting right now, but my normal actions still work.";
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }
        if (buddy != null) {
            // The Buddy turns toward the player before any route, so every reply, local or remote,
            // starts with the Buddy facing them.
            buddy.lookAtEntityNow(player);
        }

        // The local checks below run in this order, and the first match returns. Each one needs a
        // Buddy, so without one the message falls through to the location and command checks.
        if (buddy != null && isBallLocatorRequest(message)) {
            String reply = BuddyBallItem.locateInOwnerInventory(player);
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        if (buddy != null && isFamilyLitterRequest(message)) {
            String reply = BuddyFamilyManager.createLitter(player);
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        PuppyRename puppyRename = puppyRenameRequest(message);
        if (buddy != null && puppyRename != null) {
            String reply = BuddyFamilyManager.renamePuppy(player, puppyRename.order(), puppyRename.name());
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        if (buddy != null && isFamilyMeetRequest(message)) {
            String reply = BuddyFamilyManager.meetCompanion(player);
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        // Puppy and mate prefixes ("name puppy " against "name her " and their variants) cannot
        // overlap, so a message matches at most one of these two routes.
        String mateName = familyRenameRequest(message);
        if (buddy != null && mateName != null) {
            String reply = BuddyFamilyManager.renameMate(player, mateName);
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        if (buddy != null && isFamilyRecallRequest(message)) {
            String reply = BuddyFamilyManager.recallFamily(player);
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        if (buddy != null && isFamilyStatusRequest(message)) {
            String reply = BuddyFamilyManager.status(player);
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        // Location questions are answered locally without an AI call.
        if (BuddyBrain.isWhereAreWe(message)) {
            // A biome with no key is reported as "a mysterious place". For example, plains in the
            // overworld gives "We're in the plains biome, in the overworld."
            String biome = player.level().getBiome(player.blockPosition()).unwrapKey()
                    .map(key -> key.identifier().getPath()).orElse("a mysterious place");
            String dim = player.level().dimension().identifier().getPath();
            String reply = "We're in the " + biome + " biome, in the " + dim + ".";
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        // The deterministic matcher only sees messages that passed every family and location
        // phrase. Its executor result is spoken directly, and the history is not touched.
        ActionRequest direct = BuddyBrain.matchDeterministic(message);
        if (direct != null) {
            String reply = ActionExecutor.execute(player, buddy, direct, config);
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        // Only messages that need the model reach this point. Without a configured client, a fixed
        // fallback lists the commands that still work.
        if (!config.isConfigured()) {
            String reply = "I can't chat about that right now because my AI brain isn't set up, "
                    + "but I can still follow, stay, come, sit, guard, or report my status!";
            speak(player, buddy, reply, config, onReply, prefix + ": " + reply);
            return;
        }

        // This is the per-player deque shared across calls. It is passed to the request now and
        // written only after a successful reply.
        Deque<GroqClient.ChatMessage> history = AIBuddyMod.historyFor(player.getUUID());
        if (buddy instanceof BuddyDogEntity dog) {
            // Thinking is turned on for the Buddy found now. The callback turns it off on this
            // Buddy and on whichever Buddy it finds then.
            dog.setThinking(true);
        }
        // The future may complete off the server thread, so server.execute moves the callback back
        // onto the server thread before any entity, chat or history work.
        BuddyBrain.askGroq(player, buddy, config, history, message)
                .whenComplete((reply, error) -> server.execute(() -> {
                    // The Buddy is fetched again because it may have been replaced or removed
                    // while the request was in flight; the label below also follows this Buddy.
                    BuddyCompanion currentBuddy = buddySupplier.get();
                    if (buddy instanceof BuddyDogEntity asked) {
                        asked.setThinking(false);
                    }
                    if (currentBuddy instanceof BuddyDogEntity dog) {
                        dog.setThinking(false);
                    }
                    String currentPrefix = currentBuddy != null && currentBuddy.getIdentity().name != null
                            ? currentBuddy.getIdentity().name : config.chatPrefix;
                    if (error != null) {
                        // The cause is used when there is one, so a wrapping exception such as
                        // CompletionException does not hide the underlying message in the log or
                        // in the error line.
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        AIBuddyMod.LOGGER.warn("[AI Buddy] Groq request failed: {}", cause.getMessage());
                        String text = "I couldn't reach my AI brain.";
                        // The error sink gets the detailed text including the cause, while the
                        // voice gets only the short sentence. The history is left unchanged on
                        // failure.
                        speak(player, currentBuddy, text, config, onError,
                                currentPrefix + ": " + text + " (" + cause.getMessage() + ")");
                        return;
                    }

                    speak(player, currentBuddy, reply.text(), config, onReply, currentPrefix + ": " + reply.text());
                    history.add(new GroqClient.ChatMessage("user", message));
                    history.add(new GroqClient.ChatMessage("assistant", reply.text()));
                    // Entries are trimmed from the oldest end; e.g. with maxHistoryMessages 10 and
                    // 10 stored, the new user/assistant pair makes 12 and the two oldest entries
                    // are dropped.
                    while (history.size() > config.maxHistoryMessages) {
                        history.removeFirst();
                    }

                    // The action runs against the Buddy present at this moment, and its result
                    // string is discarded, so the spoken model reply is the only text the player
                    // sees.
                    if (reply.action() != null) {
                        BuddyCompanion buddyAfter = buddySupplier.get();
                        ActionExecutor.execute(player, buddyAfter, reply.action(), config);
                    }
                }));
    }

    /**
     * This check and the other phrase checks compare the whole trimmed, lower-cased message
     * against fixed phrases. Any extra word, such as a trailing "please", defeats the match and
     * sends the message on to later routes.
     */
    private static boolean isFamilyLitterRequest(String message) {
        if (message == null) {
            return false;
        }
        String text = message.trim().toLowerCase();
        return text.equals("have puppies") || text.equals("let's have puppies")
                || text.equals("lets have puppies") || text.equals("puppies")
                || text.equals("start a litter") || text.equals("have a litter")
                || text.equals("start the puppy family") || text.equals("let's have a litter")
                || text.equals("lets have a litter");
    }

    private record PuppyRename(int order, String name) {}

    /**
     * Matching uses the lower-cased copy, but the name is sliced from the original, so it keeps
     * its case; e.g. "Name puppy 2 Biscuit" yields order 2 and name "Biscuit". A missing name or a
     * non-numeric order such as "two" returns null.
     */
    private static PuppyRename puppyRenameRequest(String message) {
        if (message == null) {
            return null;
        }
        String trimmed = message.trim();
        String lower = trimmed.toLowerCase();
        String[] prefixes = {"name puppy ", "call puppy ", "rename puppy "};
        for (String prefix : prefixes) {
            if (!lower.startsWith(prefix)) {
                continue;
            }
            String rest = trimmed.substring(prefix.length()).trim();
            int space = rest.indexOf(' ');
            // A single token fails here; e.g. "name puppy 2" leaves rest as "2", and indexOf
            // returns -1.
            if (space <= 0 || space >= rest.length() - 1) {
                return null;
            }
            try {
                // No range is enforced; "name puppy -1 Max" parses as order -1.
                int order = Integer.parseInt(rest.substring(0, space));
                String name = rest.substring(space + 1).trim();
                return name.isBlank() ? null : new PuppyRename(order, name);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean isFamilyMeetRequest(String message) {
        if (message == null) {
            return false;
        }
        String text = message.trim().toLowerCase();
        return text.equals("find a friend") || text.equals("go find a friend")
                || text.equals("find another dog") || text.equals("meet another dog")
                || text.equals("find a girlfriend") || text.equals("go find a girlfriend")
                || text.equals("start a family") || text.equals("let's start a family")
                || text.equals("lets start a family");
    }

    /**
     * Returns the text after the prefix in its original case; e.g. "Call her Luna" gives "Luna".
     * Because the text is trimmed and every prefix ends in a space, a match always leaves a
     * non-empty name.
     */
    private static String familyRenameRequest(String message) {
        if (message == null) {
            return null;
        }
        String trimmed = message.trim();
        String lower = trimmed.toLowerCase();
        String[] prefixes = {"name her ", "call her ", "rename her "};
        for (String prefix : prefixes) {
            if (lower.startsWith(prefix) && trimmed.length() > prefix.length()) {
                return trimmed.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static boolean isFamilyRecallRequest(String message) {
        if (message == null) {
            return false;
        }
        // Only this check turns the typographic apostrophe into a plain one, so "where’s your
        // family" typed with a curly quote still matches.
        String text = message.trim().toLowerCase().replace("\u2019", "'");
        return text.equals("where's your family") || text.equals("wheres your family")
                || text.equals("where is your family") || text.equals("find your family")
                || text.equals("bring your family") || text.equals("bring your family here")
                || text.equals("call your family") || text.equals("get luna and the puppies");
    }

    private static boolean isFamilyStatusRequest(String message) {
        if (message == null) {
            return false;
        }
        String text = message.trim().toLowerCase();
        return text.equals("how is she") || text.equals("how's she doing")
                || text.equals("hows she doing") || text.equals("family status")
                || text.equals("how are the puppies") || text.equals("puppy status");
    }

    private static boolean isBallLocatorRequest(String message) {
        if (message == null) {
            return false;
        }
        String normalized = message.trim().toLowerCase();
        return normalized.equals("where is your ball")
                || normalized.equals("where's your ball")
                || normalized.equals("where is the ball")
                || normalized.equals("where's the ball")
                || normalized.equals("find your ball")
                || normalized.equals("find the ball")
                || normalized.equals("give me your ball")
                || normalized.equals("get your ball");
    }

    /**
     * Sends one reply to three places. The dog's startTalking and the voice service get the plain
     * text, and the sink gets renderedText, which carries the name prefix and, for errors, the
     * cause. Non-dog or null Buddies skip only the startTalking step.
     */
    private static void speak(ServerPlayer player, BuddyCompanion buddy, String spokenText,
                              BuddyConfig config, Consumer<String> sink, String renderedText) {
        if (buddy instanceof BuddyDogEntity dog) {
            dog.startTalking(spokenText);
        }
        sink.accept(renderedText);
        BuddyVoiceService.speak(player, buddy, spokenText, config);
    }

}
