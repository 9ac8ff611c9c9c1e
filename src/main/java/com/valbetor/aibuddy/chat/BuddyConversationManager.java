/*
 * Keeps one conversation session per player on the server, keyed by the player's UUID. `open`
 * starts a session with the configured timeout and shows the "Talking to" overlay. `refresh`
 * resets the countdown, and `close` removes the session and announces the end. After `register`,
 * each end of a server tick counts down the session of every online player who has one. It closes
 * sessions that run out and otherwise re-sends the overlay every 40 ticks. Sessions are also
 * dropped when their player disconnects.
 */
package com.valbetor.aibuddy.chat;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class BuddyConversationManager {
	private BuddyConversationManager() {
	}

	/**
	 * Matched against the normalized message, so "That's all." and "BYE!!" both count.
	 */
	private static final Set<String> EXIT_PHRASES = Set.of(
			"bye", "bye buddy", "that's all", "thats all", "stop talking");
	private static final int HUD_REFRESH_INTERVAL_TICKS = 40;
	/**
	 * A player has an entry here only while a conversation is active; `isActive` reads nothing but
	 * this map.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	private static final class Session {
		int ticksUntilExpiry;
		/**
		 * Starts at 0, so the first tick after `open` takes this below zero and sends the overlay
		 * again, then every 40 ticks.
		 */
		int ticksUntilHudRefresh;

		Session(int timeoutTicks) {
			this.ticksUntilExpiry = timeoutTicks;
		}
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(BuddyConversationManager::onServerTick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.getPlayer().getUUID()));
	}

	public static boolean isActive(UUID playerId) {
		return SESSIONS.containsKey(playerId);
	}

	public static void open(ServerPlayer player, BuddyConfig config) {
		SESSIONS.put(player.getUUID(), new Session(config.conversationTimeoutTicks));
		showHud(player, config);
	}

	/**
	 * Resets only the expiry countdown. If no session exists, one is created silently, without the
	 * overlay that `open` shows.
	 */
	public static void refresh(ServerPlayer player, BuddyConfig config) {
		SESSIONS.computeIfAbsent(player.getUUID(), ignored -> new Session(config.conversationTimeoutTicks))
				.ticksUntilExpiry = config.conversationTimeoutTicks;
	}

	public static void close(ServerPlayer player, BuddyConfig config) {
		// Closing a player with no session sends nothing, so repeated or late calls are silent.
		if (SESSIONS.remove(player.getUUID()) == null) {
			return;
		}
		player.sendOverlayMessage(
				Component.literal(AIBuddyMod.resolveBuddyDisplayName(player, config) + " conversation ended"));
	}

	/**
	 * For example, with buddyName " Rex ", the message "Bye Rex!!" normalizes to "bye rex" and
	 * matches.
	 */
	static boolean isExitPhrase(String message, BuddyConfig config) {
		String normalized = normalize(message);
		if (EXIT_PHRASES.contains(normalized)) {
			return true;
		}
		// A null or blank name disables the name-based phrase, leaving only the fixed set.
		String name = config.buddyName == null ? "" : config.buddyName.trim().toLowerCase(Locale.ROOT);
		return !name.isEmpty() && normalized.equals("bye " + name);
	}

	private static String normalize(String message) {
		String trimmed = message.trim().toLowerCase(Locale.ROOT);
		int end = trimmed.length();
		// Strips only trailing non-alphanumerics, so "bye, rex" keeps its comma and won't match
		// "bye rex". A message of only punctuation becomes "".
		while (end > 0 && !Character.isLetterOrDigit(trimmed.charAt(end - 1))) {
			end--;
		}
		return trimmed.substring(0, end);
	}

	private static void showHud(ServerPlayer player, BuddyConfig config) {
		player.sendOverlayMessage(
				Component.literal("Talking to " + AIBuddyMod.resolveBuddyDisplayName(player, config)));
	}

	private static void onServerTick(MinecraftServer server) {
		if (SESSIONS.isEmpty()) {
			return;
		}
		BuddyConfig config = AIBuddyMod.CONFIG;
		if (config == null) {
			return;
		}
		// Walks online players rather than sessions, so only players in the player list count
		// down.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			Session session = SESSIONS.get(player.getUUID());
			if (session == null) {
				continue;
			}
			// Decrements before comparing, so a timeout of 1 or less closes the session on its
			// first tick.
			if (--session.ticksUntilExpiry <= 0) {
				close(player, config);
				continue;
			}
			if (--session.ticksUntilHudRefresh <= 0) {
				session.ticksUntilHudRefresh = HUD_REFRESH_INTERVAL_TICKS;
				showHud(player, config);
			}
		}
	}
}
