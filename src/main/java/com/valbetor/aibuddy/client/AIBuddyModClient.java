/*
 * Client entry point. It registers the entity model layers, then renderers for four buddy entity
 * types, then receivers for the voice, transform and settings-snapshot payloads, and finally the
 * key controls. Each receiver hands its work to the client via `execute` before touching game or
 * screen state. A settings snapshot is parsed from JSON and always opens a fresh settings screen.
 * If a settings screen is already showing, its tab is kept; otherwise tab 0 is used.
 */
package com.valbetor.aibuddy.client;

import com.valbetor.aibuddy.client.entity.BuddyBirdEntityRenderer;
import com.valbetor.aibuddy.client.entity.BuddyDogEntityRenderer;
import com.valbetor.aibuddy.client.entity.BuddyHorseEntityRenderer;
import com.valbetor.aibuddy.client.entity.ModEntityModelLayers;
import com.valbetor.aibuddy.client.family.BuddyFamilyDogEntityRenderer;
import com.valbetor.aibuddy.client.transform.BuddyTransformVisuals;
import com.valbetor.aibuddy.client.ui.BuddySettingsScreen;
import com.valbetor.aibuddy.client.voice.BuddyVoicePlayer;
import com.valbetor.aibuddy.entity.ModEntityTypes;
import com.valbetor.aibuddy.network.BuddySettingsSnapshotPayload;
import com.valbetor.aibuddy.network.BuddyTransformPayload;
import com.valbetor.aibuddy.network.BuddyVoicePayload;
import com.valbetor.aibuddy.settings.BuddySettingsState;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderers;

public class AIBuddyModClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// The renderers shown here bake these layers in their constructors, so the layers are
		// registered first.
		ModEntityModelLayers.registerModelLayers();
		EntityRenderers.register(ModEntityTypes.BUDDY_DOG, BuddyDogEntityRenderer::new);
		EntityRenderers.register(ModEntityTypes.BUDDY_HORSE, BuddyHorseEntityRenderer::new);
		EntityRenderers.register(ModEntityTypes.BUDDY_BIRD, BuddyBirdEntityRenderer::new);
		EntityRenderers.register(ModEntityTypes.BUDDY_FAMILY_DOG, BuddyFamilyDogEntityRenderer::new);
		ClientPlayNetworking.registerGlobalReceiver(BuddyVoicePayload.TYPE,
				(payload, context) -> context.client().execute(() -> BuddyVoicePlayer.play(payload)));
		ClientPlayNetworking.registerGlobalReceiver(BuddyTransformPayload.TYPE,
				(payload, context) -> context.client().execute(() -> BuddyTransformVisuals.start(payload)));
		ClientPlayNetworking.registerGlobalReceiver(BuddySettingsSnapshotPayload.TYPE,
				(payload, context) -> context.client().execute(() -> {
					BuddySettingsState state = BuddySettingsState.fromJson(payload.json());
					Screen current = context.client().gui.screen();
					// Keeps the open tab when a new snapshot replaces an open settings screen; any
					// other screen, or none, starts at tab 0.
					int preservedTab = current instanceof BuddySettingsScreen s ? s.tab() : 0;
					context.client().gui.setScreen(new BuddySettingsScreen(state, preservedTab));
				}));
		BuddyClientControls.register();
	}
}
