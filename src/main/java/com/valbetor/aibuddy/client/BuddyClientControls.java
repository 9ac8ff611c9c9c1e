/*
 * Registers the push-to-talk (default V) and settings (default B) key mappings under one category,
 * and polls them at the end of each client tick. A settings press asks the server to open the
 * settings screen. Push-to-talk compares this tick's held state with the last one, so it starts
 * capture once on press and stops and sends once on release.
 */
package com.valbetor.aibuddy.client;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.client.voice.BuddyPushToTalkController;
import com.valbetor.aibuddy.network.BuddySettingsActionPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public final class BuddyClientControls {
	private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(AIBuddyMod.id("buddy"));
	private static final KeyMapping VOICE = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.aibuddy.push_to_talk",
			InputConstants.Type.KEYSYM,
			GLFW.GLFW_KEY_V,
			CATEGORY));
	private static final KeyMapping SETTINGS = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.aibuddy.settings",
			InputConstants.Type.KEYSYM,
			GLFW.GLFW_KEY_B,
			CATEGORY));
	/**
	 * Effective held state from the previous tick, used to detect press and release edges.
	 */
	private static boolean voiceWasDown;

	private BuddyClientControls() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Drains every queued click. Clicks made while no player exists are consumed and
			// dropped.
			while (SETTINGS.consumeClick()) {
				if (client.player != null) {
					ClientPlayNetworking.send(new BuddySettingsActionPayload("open", ""));
				}
			}
			// Opening any screen or losing the player counts as a release, so capture stops and
			// sends even while V is still held.
			boolean down = VOICE.isDown() && client.player != null && client.gui.screen() == null;
			if (down && !voiceWasDown) {
				BuddyPushToTalkController.start();
			}
			if (!down && voiceWasDown) {
				BuddyPushToTalkController.stopAndSend();
			}
			voiceWasDown = down;
		});
	}
}
