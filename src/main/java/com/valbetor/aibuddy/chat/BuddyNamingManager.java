/*
 * Tracks players whose next chat message is awaited as a name, as a tick countdown per player
 * UUID. `beginNaming` sets or resets the countdown and `cancel` drops it. Once registered, each
 * end of a server tick decrements every countdown and removes those at zero or below, so a timeout
 * of 1 lasts one tick. `parseNameCandidate` cuts a spoken lead-in off the message.
 */
package com.valbetor.aibuddy.chat;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

public final class BuddyNamingManager {
	private BuddyNamingManager() {
	}

	private static final Map<UUID, Integer> AWAITING = new ConcurrentHashMap<>();

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(BuddyNamingManager::onServerTick);
	}

	public static void beginNaming(UUID playerId, int timeoutTicks) {
		AWAITING.put(playerId, timeoutTicks);
	}

	public static boolean isAwaitingName(UUID playerId) {
		return AWAITING.containsKey(playerId);
	}

	public static void cancel(UUID playerId) {
		AWAITING.remove(playerId);
	}

	/**
	 * Strips a leading phrase such as "call you " from the message and returns
	 * the rest as the candidate name; otherwise returns the trimmed message.
	 */
	public static String parseNameCandidate(String message) {
		String trimmed = message.trim();
		String lower = trimmed.toLowerCase(Locale.ROOT);

		String[] leadIns = {
				"i'll call you ", "ill call you ", "i will call you ",
				"your name is ", "your name's ",
				"call you ", "call him ", "call her ", "call it ",
				"name is ", "name him ", "name her ", "name it "
		};
		for (String lead : leadIns) {
			if (lower.startsWith(lead)) {
				return trimmed.substring(lead.length()).trim();
			}
		}
		return trimmed;
	}

	private static void onServerTick(MinecraftServer server) {
		if (AWAITING.isEmpty()) {
			return;
		}
		AWAITING.replaceAll((id, ticksLeft) -> ticksLeft - 1);
		// Runs after the decrement, so an entry reaching 0 this tick is gone before any later
		// `isAwaitingName` check.
		AWAITING.values().removeIf(ticksLeft -> ticksLeft <= 0);
	}
}
