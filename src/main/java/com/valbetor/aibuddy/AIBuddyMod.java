package com.valbetor.aibuddy;

import com.valbetor.aibuddy.chat.BuddyChatInterceptor;
import com.valbetor.aibuddy.chat.BuddyConversationManager;
import com.valbetor.aibuddy.chat.BuddyNamingManager;
import com.valbetor.aibuddy.command.BuddyCommands;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyLoginManager;
import com.valbetor.aibuddy.entity.BuddyNaturalSpawner;
import com.valbetor.aibuddy.entity.BuddyOwnershipRegistry;
import com.valbetor.aibuddy.entity.BuddyRespawnManager;
import com.valbetor.aibuddy.entity.ModEntityTypes;
import com.valbetor.aibuddy.entity.TransformationManager;
import com.valbetor.aibuddy.item.ModItems;
import com.valbetor.aibuddy.settings.BuddySettingsService;
import com.valbetor.aibuddy.voice.BuddyVoiceInputService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: registers content, network payloads, commands and event hooks, and holds the
 * Buddy lookup and summon helpers shared by the other classes.
 */
public class AIBuddyMod implements ModInitializer {
	public static final String MOD_ID = "aibuddy";
	public static final Logger LOGGER = LoggerFactory.getLogger("AI Buddy");

	/**
	 * Null until onInitialize runs; the summon helpers read it without a null check.
	 */
	public static BuddyConfig CONFIG;

	// Per-player recent chat history for AI context. In-memory only; resets on restart.
	public static final Map<UUID, Deque<GroqClient.ChatMessage>> CHAT_HISTORY = new ConcurrentHashMap<>();

	@Override
	public void onInitialize() {
		// Loaded first so every registration below can already read CONFIG.
		CONFIG = BuddyConfig.load();
		LOGGER.info("[AI Buddy] Loaded. Groq key status: {}", CONFIG.maskedKeyStatus());

		ModEntityTypes.registerModEntityTypes();
		ModEntityTypes.registerAttributes();
		ModItems.initialize();

		// Each payload type is registered before any receiver for it; Fabric rejects a receiver
		// whose type has no codec registered.
		PayloadTypeRegistry.clientboundPlay().register(com.valbetor.aibuddy.network.BuddyVoicePayload.TYPE, com.valbetor.aibuddy.network.BuddyVoicePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(com.valbetor.aibuddy.network.BuddyTransformPayload.TYPE, com.valbetor.aibuddy.network.BuddyTransformPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(com.valbetor.aibuddy.network.BuddyVoiceInputPayload.TYPE, com.valbetor.aibuddy.network.BuddyVoiceInputPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(com.valbetor.aibuddy.network.BuddySettingsActionPayload.TYPE, com.valbetor.aibuddy.network.BuddySettingsActionPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(com.valbetor.aibuddy.network.BuddySettingsSnapshotPayload.TYPE, com.valbetor.aibuddy.network.BuddySettingsSnapshotPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(com.valbetor.aibuddy.network.BuddyVoiceInputPayload.TYPE, (payload, context) ->
			BuddyVoiceInputService.handle(context.player(), payload));
		ServerPlayNetworking.registerGlobalReceiver(com.valbetor.aibuddy.network.BuddySettingsActionPayload.TYPE, (payload, context) ->
			BuddySettingsService.handle(context.player(), payload));

		// This callback can fire more than once, e.g. on a datapack reload, so
		// BuddyCommands.register must tolerate being called again.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> BuddyCommands.register(dispatcher));

		BuddyChatInterceptor.register();
		BuddyConversationManager.register();
		BuddyNamingManager.register();
		BuddyNaturalSpawner.register();
		BuddyLoginManager.register();
		BuddyRespawnManager.register();
		TransformationManager.register();
	}

	// Finds the player's own Buddy (a BuddyCompanion owned by them) within the given radius, if any.
	public static LivingEntity findBuddyFor(ServerPlayer player, double radius) {
		// If more than one is found, pick the nearest and log a warning.
		AABB box = player.getBoundingBox().inflate(radius);
		// Only entities in loaded chunks of the player's own level are seen.
		List<LivingEntity> found = player.level().getEntitiesOfClass(LivingEntity.class, box,
			e -> e instanceof BuddyCompanion c && c.isOwnedByPlayer(player));
		if (found.isEmpty()) return null;
		if (found.size() > 1) {
			// Squared distance is enough, since only the order matters.
			found.sort(java.util.Comparator.comparingDouble(player::distanceToSqr));
			LOGGER.warn("[AI Buddy] Found {} Buddy-owned entities near {} - using the nearest one ({}) and ignoring the rest. This should never happen; it means a stray duplicate exists.", found.size(), player.getScoreboardName(), found.get(0).getType());
		}
		return found.get(0);
	}

	// Finds the player's Buddy in the player's own level first, nearest first, then anywhere in
	// the other loaded levels.
	public static LivingEntity findBuddyAnywhere(ServerPlayer player) {
		LivingEntity here = findBuddyFor(player, 30_000_000.0);
		if (here != null) return here;
		MinecraftServer server = player.level().getServer();
		for (ServerLevel level : server.getAllLevels()) {
			// The player's level was already searched whole.
			if (level == player.level()) continue;
			// The ±30,000,000 box covers the whole world, so every loaded entity in the level is
			// tested.
			List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class,
				new AABB(-30_000_000, -30_000_000, -30_000_000, 30_000_000, 30_000_000, 30_000_000),
				e -> e instanceof BuddyCompanion c && c.isOwnedByPlayer(player));
			// Returns the first match in other levels, with no nearest-first ordering and no
			// duplicate warning.
			if (!found.isEmpty()) return found.get(0);
		}
		return null;
	}

	/**
	 * Uses the nearby Buddy's own name if one is within 64 blocks and named; otherwise falls back
	 * to the configured buddyName.
	 */
	public static String resolveBuddyDisplayName(ServerPlayer player, BuddyConfig config) {
		LivingEntity buddyEntity = findBuddyFor(player, 64.0);
		if (buddyEntity instanceof BuddyCompanion companion) {
			String name = companion.getIdentity().name;
			if (name != null && !name.isBlank()) return name;
		}
		return config.buddyName;
	}

	// Collects *every* bonded (BuddyCompanion + owned-by-this-player) entity in every loaded level, using a
	// huge bounding box treated as "everywhere".
	public static List<LivingEntity> findAllBondedBuddiesAnywhere(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// No server yet means nothing to scan, so an empty list is returned.
		if (server == null) return List.of();
		List<LivingEntity> all = new java.util.ArrayList<>();
		for (ServerLevel level : server.getAllLevels()) {
			all.addAll(level.getEntitiesOfClass(LivingEntity.class,
				new AABB(-30_000_000, -30_000_000, -30_000_000, 30_000_000, 30_000_000, 30_000_000),
				e -> e instanceof BuddyCompanion c && c.isOwnedByPlayer(player)));
		}
		return all;
	}

	// Safety net: if more than one bonded Buddy exists for this player, keep only one and remove the rest. The one
	// recorded in BuddyOwnershipRegistry wins; otherwise the first found is kept. The survivor is then recorded as active.
	public static void resolveDuplicateBondedBuddies(ServerPlayer player) {
		List<LivingEntity> found = findAllBondedBuddiesAnywhere(player);
		// Zero or one bonded Buddy needs no cleanup.
		if (found.size() <= 1) return;
		MinecraftServer server = player.level().getServer();
		UUID registeredId = server != null ? BuddyOwnershipRegistry.get(server).identityFor(player.getUUID()) : null;
		LivingEntity keep = null;
		if (registeredId != null) {
			for (LivingEntity candidate : found) {
				if (candidate instanceof BuddyCompanion c && registeredId.equals(c.getIdentity().persistentId)) { keep = candidate; break; }
			}
		}
		if (keep == null) {
			// Without a registry match, the survivor is whichever came first in level and lookup
			// order, not the nearest.
			keep = found.get(0);
		}
		for (LivingEntity extra : found) {
			if (extra == keep) continue;
			LOGGER.warn("[AI Buddy] Duplicate bonded Buddy detected for {} - removing extra entity ({}), keeping {}. This should never happen going forward; it points at an old/pre-registry world state or a past bug.",
				player.getScoreboardName(), extra.getClass().getSimpleName(), keep.getClass().getSimpleName());
			// discard removes the entity outright, without a death, so it drops no loot.
			extra.discard();
		}
		// Recording the survivor keeps the registry pointing at the entity that still exists.
		if (keep instanceof BuddyCompanion keptCompanion && server != null) {
			BuddyOwnershipRegistry.get(server).recordActive(player.getUUID(), keptCompanion.getIdentity(),
				keptCompanion.getForm(), BuddyDogEntity.dimensionKeyOf(keep.level()),
				keep.getX(), keep.getY(), keep.getZ());
		}
	}

	public enum SummonResult { RECALLED, SPAWNED, IN_OTHER_DIMENSION, EXISTS_BUT_UNREACHABLE }

	public record SummonOutcome(SummonResult result, LivingEntity buddy) {}

	// Like summonOrRecallBuddy, but reports what happened, so callers can tell a recall, a fresh spawn, a Buddy in
	// another dimension and a Buddy that exists but can't be reached apart.
	public static SummonOutcome summonOrRecallBuddyChecked(ServerPlayer player) {
		// Duplicates are removed first so the recall below acts on the single survivor.
		resolveDuplicateBondedBuddies(player);
		// Anywhere in the player's own level, so a far Buddy there is recalled too.
		LivingEntity existing = findBuddyFor(player, 30_000_000.0);
		if (existing instanceof BuddyCompanion companion) {
			existing.teleportTo(player.getX(), player.getY(), player.getZ());
			companion.wagTail();
			companion.playSummonSound();
			player.sendSystemMessage(Component.literal(CONFIG.chatPrefix + " comes running!"));
			return new SummonOutcome(SummonResult.RECALLED, existing);
		}
		// The player's own level holds none, so a Buddy found now is in another dimension.
		LivingEntity elsewhere = findBuddyAnywhere(player);
		if (elsewhere != null) {
			return new SummonOutcome(SummonResult.IN_OTHER_DIMENSION, elsewhere);
		}
		// The ownership registry may know of an active Buddy in an area that isn't loaded - don't spawn a duplicate.
		MinecraftServer server = player.level().getServer();
		if (server != null && BuddyOwnershipRegistry.get(server).hasActiveOwner(player.getUUID())) {
			player.sendSystemMessage(Component.literal(CONFIG.chatPrefix + " exists somewhere, but that area isn't loaded right now - try moving toward where you last saw them, or wait a moment and try again."));
			return new SummonOutcome(SummonResult.EXISTS_BUT_UNREACHABLE, null);
		}
		BuddyCompanion spawned = TransformationManager.spawnFreshDog(player, CONFIG);
		// A failed spawn is still reported as SPAWNED, but with a null buddy; callers must check
		// the entity.
		if (spawned == null) return new SummonOutcome(SummonResult.SPAWNED, null);
		spawned.wagTail();
		player.sendSystemMessage(Component.literal(CONFIG.buddyName + " has arrived!"));
		return new SummonOutcome(SummonResult.SPAWNED, spawned.asEntity());
	}

	// Recalls the player's Buddy, or spawns a fresh one if none exists.
	public static LivingEntity summonOrRecallBuddy(ServerPlayer player) {
		// Returns null when the Buddy was found in another dimension.
		SummonOutcome outcome = summonOrRecallBuddyChecked(player);
		// The buddy is also null for EXISTS_BUT_UNREACHABLE and for a failed spawn.
		return outcome.result() == SummonResult.IN_OTHER_DIMENSION ? null : outcome.buddy();
	}

	public static Deque<GroqClient.ChatMessage> historyFor(UUID playerId) {
		// The map is concurrent, but the ArrayDeque it hands out is not synchronized; this method
		// does not cap its length.
		return CHAT_HISTORY.computeIfAbsent(playerId, id -> new ArrayDeque<>());
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
