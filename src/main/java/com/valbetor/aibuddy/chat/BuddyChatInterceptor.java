package com.valbetor.aibuddy.chat;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyIdentity;
import com.valbetor.aibuddy.entity.BuddyOwnershipRegistry;

import java.util.Locale;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Routes vanilla chat messages to the Buddy. A message is taken by the Buddy (and not
 * broadcast) when the player is answering the naming prompt, has an active
 * {@linkplain BuddyConversationManager conversation}, starts the message with a wake word
 * ("buddy", the configured name or the Buddy's own name), or is looking at a nearby Buddy.
 * Everything else passes through as normal chat.
 *
 * Returning {@code false} from the interceptor consumes the message and skips normal
 * broadcasting.
 */
public final class BuddyChatInterceptor {
    private BuddyChatInterceptor() {}

    public static void register() {
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(BuddyChatInterceptor::onChatMessage);
    }

    /**
     * Returning false keeps the message out of public chat. Every Buddy-bound path returns false,
     * and only plain chat returns true.
     */
    private static boolean onChatMessage(PlayerChatMessage message, ServerPlayer sender,
                                         ChatType.Bound params) {
        BuddyConfig config = AIBuddyMod.CONFIG;
        if (!config.chatEnabled) {
            return true; // chat route disabled - pass everything through untouched
        }

        String raw = message.signedContent();
        if (raw == null) {
            return true;
        }

        // An open naming prompt comes before every other route, so the reply is taken as the name
        // even without a wake word and is never broadcast.
        if (BuddyNamingManager.isAwaitingName(sender.getUUID())) {
            handleNamingResponse(sender, raw, config);
            return false;
        }

        boolean active = BuddyConversationManager.isActive(sender.getUUID());
        String content = stripBuddyPrefix(raw, config);
        BuddyCompanion directedAt = null;
        // The Buddy's own name and gaze are tried only when no configured wake word matched and no
        // conversation is open. An open conversation takes any message.
        if (content == null && !active) {
            directedAt = resolveBuddy(sender);
            if (directedAt != null) {
                content = stripNamedPrefix(raw, directedAt.getIdentity().name);
            }
            // If the Buddy's name is missing or the player is not looking at it, this is ordinary
            // chat.
            if (content == null && !isFaceToFaceWithBuddy(sender, directedAt)) {
                return true;
            }
        }
        // Content is still null here for a follow-up in an open conversation or a face-to-face
        // message.
        if (content == null) {
            content = raw.trim(); // no wake word: the whole message is for the Buddy
        }
        if (content.isBlank()) {
            content = "hey"; // bare "buddy" prefix: still treat it as being addressed
        }

        // Conversation exit on a follow-up turn ("bye", "stop")
        if (active && BuddyConversationManager.isExitPhrase(content, config)) {
            BuddyConversationManager.close(sender, config);
            return false; // consume the sign-off too
        }

        MinecraftServer server = sender.level().getServer();
        if (server == null) {
            return true;
        }

        // A follow-up extends the session and a first message opens it. Either way, later messages
        // need no wake word.
        if (active) {
            BuddyConversationManager.refresh(sender, config);
        } else {
            BuddyConversationManager.open(sender, config);
        }

        // Replies and errors both go only to the sender as system messages, never to public chat.
        BuddyChatRouter.handle(sender, server, content, config,
                () -> resolveBuddy(sender),
                text -> sender.sendSystemMessage(Component.literal(text)),
                text -> sender.sendSystemMessage(Component.literal(text)));
        return false;
    }

    private static BuddyCompanion resolveBuddy(ServerPlayer sender) {
        LivingEntity resolved = AIBuddyMod.findBuddyFor(sender, 64.0);
        return resolved instanceof BuddyCompanion companion ? companion : null;
    }

    /**
     * Matches the Buddy's name without regard to case. "Rex, sit" gives "sit", "Rex" alone gives
     * "", and "Rexy sit" gives null.
     */
    private static String stripNamedPrefix(String raw, String name) {
        if (raw == null || name == null || name.isBlank()) {
            return null;
        }
        String text = raw.trim();
        String prefix = name.trim();
        if (text.length() < prefix.length()
                || !text.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        if (text.length() == prefix.length()) {
            return "";
        }
        char next = text.charAt(prefix.length());
        if (Character.isLetterOrDigit(next)) {
            return null;
        }
        int index = prefix.length();
        // Skips any run of spaces and punctuation after the name, so "Rex... sit" also gives
        // "sit".
        while (index < text.length() && !Character.isLetterOrDigit(text.charAt(index))) {
            index++;
        }
        return text.substring(index).trim();
    }

    private static boolean isFaceToFaceWithBuddy(ServerPlayer sender, BuddyCompanion buddy) {
        if (sender == null || buddy == null) {
            return false;
        }
        LivingEntity entity = buddy.asEntity();
        double distanceSqr = sender.distanceToSqr(entity);
        // This compares squared distance, so 64.0 means within 8 blocks.
        if (distanceSqr > 64.0) {
            return false;
        }
        Vec3 eyes = sender.getEyePosition();
        Vec3 target = entity.getBoundingBox().getCenter();
        Vec3 toBuddy = target.subtract(eyes);
        double lengthSqr = toBuddy.lengthSqr();
        // If the eyes are almost at the Buddy's center, this counts as facing it and avoids
        // normalizing a near-zero vector.
        if (lengthSqr < 1.0E-6) {
            return true;
        }
        Vec3 look = sender.getViewVector(1.0F).normalize();
        double dot = look.dot(toBuddy.normalize());
        // A dot product of at least 0.9 keeps the Buddy within about 25.8 degrees of the look
        // direction.
        return dot >= 0.9;
    }

    private static void handleNamingResponse(ServerPlayer sender, String raw, BuddyConfig config) {
        // Naming is cancelled first, so any exit below ends the prompt. Only the bad-name path
        // starts it again.
        BuddyNamingManager.cancel(sender.getUUID());

        LivingEntity resolved = AIBuddyMod.findBuddyFor(sender, 64.0);
        // With no Buddy in range, the reply is still consumed and nothing is said back.
        if (!(resolved instanceof BuddyCompanion buddy)) {
            return;
        }

        String candidate = BuddyNamingManager.parseNameCandidate(raw);
        String cleaned = BuddyIdentity.sanitizeName(candidate);
        if (cleaned == null) {
            sender.sendSystemMessage(Component.literal(
                    "That name doesn't quite work - try something shorter and simple, like \"Rex\" or \"Scout\"."));
            // Give them another chance to answer with a usable name.
            BuddyNamingManager.beginNaming(sender.getUUID(), config.conversationTimeoutTicks);
            return;
        }

        BuddyIdentity identity = buddy.getIdentity();
        identity.name = cleaned;
        identity.hasChosenName = true;
        buddy.asEntity().setCustomName(Component.literal(cleaned));
        buddy.asEntity().setCustomNameVisible(true);
        sender.sendSystemMessage(Component.literal(cleaned + "... I like that."));
        sender.sendSystemMessage(Component.literal("Looks like you're stuck with me now."));
        sender.sendSystemMessage(Component.literal("Just press T whenever you want to talk to me."));
        sender.sendSystemMessage(Component.literal(
                "You can ask me to follow you, find things, or change forms."));

        // Onboarding complete - open a conversation session and persist the result
        // to the ownership registry.
        identity.onboardingComplete = true;
        // A conversation is opened, so the player's next message reaches the Buddy without a wake
        // word.
        BuddyConversationManager.open(sender, config);

        MinecraftServer server = sender.level().getServer();
        if (server != null) {
            BuddyOwnershipRegistry registry = BuddyOwnershipRegistry.get(server);
            registry.markOnboardingComplete(sender.getUUID());
            // Without an owner UUID, onboarding is still marked complete, but no active record is
            // written.
            if (identity.ownerUUID != null) {
                registry.recordActive(identity.ownerUUID, identity, buddy.getForm(),
                        BuddyDogEntity.dimensionKeyOf(buddy.asEntity().level()),
                        buddy.asEntity().getX(), buddy.asEntity().getY(), buddy.asEntity().getZ());
            }
        }
    }

    /**
     * Resolve an optional wake word followed by a separator. Arbitrary free-form chat
     * remains free-form; the Buddy name is only a convenient way to address the Buddy.
     */
    static String stripBuddyPrefix(String raw, BuddyConfig config) {
        String trimmed = raw.trim();
        // Returns null for blank input, so a blank message is never treated as addressed.
        if (trimmed.isEmpty()) {
            return null;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        String custom = config.buddyName == null ? "" : config.buddyName.trim().toLowerCase(Locale.ROOT);
        // "buddy" is tried before the configured name. An empty configured name is skipped by the
        // check below.
        for (String name : new String[]{"buddy", custom}) {
            if (name.isEmpty() || !lower.startsWith(name)) {
                continue;
            }
            if (lower.length() == name.length()) {
                return ""; // just "buddy"/"Rex" with nothing after
            }
            char next = lower.charAt(name.length());
            if (Character.isLetterOrDigit(next)) {
                continue; // "buddyX" / "Rexella" - not an addressing word, just a word
            }
            String rest = trimmed.substring(name.length());
            int start = 0;
            while (start < rest.length() && !Character.isLetterOrDigit(rest.charAt(start))) {
                start++;
            }
            return rest.substring(start).trim();
        }
        return null;
    }
}
