/*
 * Holds the mod's settings as public fields with built-in defaults, stored as JSON in aibuddy.json
 * under the Fabric config directory. load parses that file with Gson. If the file is missing, or
 * parses to null, load writes a fresh default file. If reading or parsing fails, load returns
 * defaults and does not write. hasGroqApiKey, isConfigured and maskedKeyStatus all apply the same
 * test of a usable key. promptWithName builds the system prompt from systemPrompt, buddyName and a
 * fixed speech policy.
 */
package com.valbetor.aibuddy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class BuddyConfig {
	/**
	 * hasGroqApiKey and maskedKeyStatus treat a key equal to this text as no key. A fresh config
	 * file is written with it, so a new file reports "not set".
	 */
	public static final String PLACEHOLDER_KEY = "PUT-YOUR-GROQ-API-KEY-HERE";
	/**
	 * Pretty printing puts each field on its own line in the saved file, so it can be edited by
	 * hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Gson skips static fields, so this policy never appears in aibuddy.json and can't be changed
	 * there. promptWithName always appends it after the configurable prompt.
	 */
	private static final String NATURAL_SPEECH_POLICY =
		"Speak like a real companion, not an AI assistant: use contractions, short spontaneous reactions, and natural variation. Do not echo, paraphrase, or summarize the player's last sentence back to them unless it is genuinely necessary to answer. Avoid repeating canned phrases such as 'Yes, Master' on every command. The default relationship style uses 'Master' only during the first adoption introduction; after that speak naturally without a title. Only use Master again if Current situation explicitly says OwnerAddress: Master because the player turned that preference back on.";

	// Groq
	public String groqApiKey = PLACEHOLDER_KEY;
	// Chat, speech and transcription URLs are built on it; point it at the Groq stand-in to run offline.
	public String groqBaseUrl = "https://api.groq.com/openai/v1";
	public String model = "openai/gpt-oss-20b";
	public boolean enabled = true;
	public int maxHistoryMessages = 10;
	public int maxTokens = 220;
	public double temperature = 0.8;

	// Identity
	public String buddyName = "Buddy";
	public String chatPrefix = "Buddy";
	public String defaultForm = "DOG";
	// {name} is replaced with buddyName by promptWithName.
	public String systemPrompt =
		"You are {name}, a loyal, clever dog companion living in a Minecraft world with a young player. "
			+ "You are friendly, curious, protective of your owner, occasionally funny, and always helpful, kind, "
			+ "and encouraging - never insulting, threatening, or mean, even as a joke. Keep replies short: "
			+ "1-2 sentences for almost everything, and no more than about 4-5 sentences even for a detailed "
			+ "explanation the player asked for. Give short, urgent replies during danger, and a little more "
			+ "conversational when things are calm. When an action is happening (see the ACTION instructions), "
			+ "acknowledge it briefly in the same reply - e.g. 'Okay, I'll wait here.' - never say you did "
			+ "something without it actually happening. Encourage normal survival gameplay instead of cheating - "
			+ "you cannot give the player items or teleport them, but you can offer tips and encouragement. "
			+ "Keep everything family friendly and appropriate for a child; if a topic isn't, gently change "
			+ "the subject instead of engaging with it. The player never needs slash commands, cheats, "
			+ "operator permissions, or any item to talk to or use you - they just press T and talk normally. "
			+ "NEVER tell the player to type a slash command (like '/buddy...' or '/summon...'), use a whistle, "
			+ "enable cheats, or run anything - if something isn't possible right now, just say so naturally "
			+ "in character instead of suggesting a command or workaround. "
			+ "NEVER invent a camp, base, or meeting point that doesn't actually exist - only refer to a home "
			+ "or saved location if the situation info says one is actually set (see HomeSet). If you don't "
			+ "know exactly where you are relative to the player, say so honestly and that you're coming to "
			+ "them - never make up a place name for them to go find you at.";

	// Behavior / combat
	public double buddyHealth = 30.0;
	public double buddyAttackDamage = 4.0;
	public int buddyAttackCooldownTicks = 20; // 1 hit per second
	public boolean guardEnabled = true;
	public int scanRadius = 16;
	public int resourceScanRadius = 24;
	public int resourceLocatorRadius = 48;
	// Off by default, so resource scanning stays singleplayer-only.
	public boolean resourceScanningEnabledOnDedicatedServer = false;
	public double followDistance = 2.15;
	public double runCatchupDistance = 7.0;
	public double teleportCatchupDistance = 24.0;

	// Natural discovery / bonding
	public boolean naturalSpawnEnabled = true;
	public int strayCheckIntervalTicks = 6000; // 5 minutes
	public double straySpawnChance = 0.12;
	public int straySpawnMinDistance = 12;
	public int straySpawnMaxDistance = 32;
	public int strayPopulationCapRadius = 96;
	public int strayMaxLifetimeTicks = 48000; // 40 minutes
	public int bondingTrustThreshold = 5;
	public int candidateExpiryTicks = 12000; // 10 minutes
	public int conversationTimeoutTicks = 1200; // 60 seconds

	// Feature toggles
	public boolean chatEnabled = true;
	public boolean soundsEnabled = true;
	public boolean particlesEnabled = true;
	public boolean expressiveAnimationsEnabled = true;
	public boolean dangerWarningsEnabled = true;
	public boolean animalDistractionsEnabled = true;
	public boolean animalCalloutsEnabled = true;
	public double animalDistractionRadius = 10.0;
	public int animalScanIntervalTicks = 40; // 2 seconds
	public int animalCalloutCooldownTicks = 300; // 15 seconds across all callouts
	public int sameAnimalCalloutCooldownTicks = 1200; // 60 seconds for the same species
	public double animalCalloutChance = 0.35;

	// Voice playback
	public boolean voiceEnabled = true;
	public String ttsModel = "canopylabs/orpheus-v1-english";
	public String ttsVoice = "troy";
	public float ttsVolume = 0.9f;
	public float ttsMaxDistance = 32f;
	// Maximum number of characters sent to speech.
	public int ttsMaxCharacters = 180;

	// Expressive delivery and speaking-rate variation.
	public boolean ttsExpressiveDirections = true;
	public boolean ttsDynamicCadence = true;
	public float ttsCalmRate = 1.03f;
	public float ttsExcitedRate = 1.08f;
	public float ttsUrgentRate = 1.10f;
	public float ttsTiredRate = 0.90f;
	// Whether Buddy addresses the owner as "Master" by default.
	public boolean defaultAddressOwnerAsMaster = false;

	// Voice input
	public boolean voiceInputEnabled = true;
	// Speech-to-text model.
	public String sttModel = "whisper-large-v3-turbo";
	public int sttMaxAudioBytes = 600_000;
	public int sttMaxSeconds = 12;

	public int dangerWarningCooldownTicks = 200;
	public boolean navigationMarkersEnabled = true;

	/**
	 * A key counts as set only when it is non-null, not blank and not exactly PLACEHOLDER_KEY. A
	 * key with stray spaces around it is not blank, so it still counts as set.
	 */
	public boolean hasGroqApiKey() {
		return groqApiKey != null
			&& !groqApiKey.isBlank()
			&& !groqApiKey.equals(PLACEHOLDER_KEY);
	}

	// Groq is usable only when enabled and a real key is set.
	public boolean isConfigured() {
		return enabled && hasGroqApiKey();
	}

	public String promptWithName() {
		// Every "{name}" is replaced, and one space separates the prompt from the policy. For
		// example, with buddyName "Rex", "You are {name}, a loyal..." becomes "You are Rex, a
		// loyal... Speak like a real companion...".
		return systemPrompt.replace("{name}", buddyName) + " " + NATURAL_SPEECH_POLICY;
	}

	public String maskedKeyStatus() {
		if (groqApiKey == null || groqApiKey.isBlank() || groqApiKey.equals(PLACEHOLDER_KEY)) {
			return "not set";
		}
		// Shows only the last four characters of the key. A 20-character key yields substring(16),
		// e.g. "set (....wxyz)". For a key shorter than four characters, Math.max keeps the start
		// at 0, so "ab" yields "set (....ab)".
		int len = groqApiKey.length();
		String tail = groqApiKey.substring(Math.max(0, len - 4));
		return "set (...." + tail + ")";
	}

	public static BuddyConfig load() {
		Path path = configPath();
		// When the file doesn't exist, control skips to writing a fresh default file below.
		if (Files.exists(path)) {
			try {
				String json = Files.readString(path);
				// Gson builds the object through the class's no-argument constructor, so any key
				// missing from the file keeps the default declared above. A file that yields null,
				// such as an empty one, falls through and gets overwritten with defaults.
				BuddyConfig loaded = GSON.fromJson(json, BuddyConfig.class);
				if (loaded != null) return loaded;
			} catch (IOException | RuntimeException e) {
				AIBuddyMod.LOGGER.error("[AI Buddy] Failed to read config/aibuddy.json, falling back to defaults", e);
				// The file is left as it is, so the key and settings in it can still be mended.
				return new BuddyConfig();
			}
		}
		BuddyConfig fresh = new BuddyConfig();
		// Saving right away gives the user a complete file, with every field listed, to fill in.
		fresh.save();
		return fresh;
	}

	public void save() {
		try {
			Path path = configPath();
			// The config directory may not exist yet on a first run. Without this, writeString
			// would fail and save would only log it.
			Files.createDirectories(path.getParent());
			// Writes every instance field, the API key included, and replaces any existing file's
			// contents.
			Files.writeString(path, GSON.toJson(this));
		} catch (IOException e) {
			// A failed write is only logged. The caller keeps using the in-memory values, so the
			// settings still apply for this run.
			AIBuddyMod.LOGGER.error("[AI Buddy] Failed to write config/aibuddy.json", e);
		}
	}

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve("aibuddy.json");
	}
}
