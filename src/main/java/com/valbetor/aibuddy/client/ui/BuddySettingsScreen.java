/*
 * Shows a four-tab settings screen for the buddy, built from one state snapshot. Every button only
 * sends an action name, with an optional value, to the server; the screen never edits its own
 * state, so labels change only when a new screen with fresh state is built. Switching tabs
 * replaces this screen with a new one on the chosen tab. init then adds the four tab buttons, that
 * tab's rows and a Done button, and disabled buttons serve as read-only labels.
 */
package com.valbetor.aibuddy.client.ui;

import com.valbetor.aibuddy.network.BuddySettingsActionPayload;
import com.valbetor.aibuddy.settings.BuddySettingsState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Server-authoritative settings screen.
 */
public class BuddySettingsScreen extends Screen {
    /**
     * Snapshot that every row label is read from; nothing in this class changes it after
     * construction.
     */
    private BuddySettingsState state;
    private int tab;
    private EditBox nameBox;

    public BuddySettingsScreen(BuddySettingsState state) {
        this(state, 0);
    }

    public BuddySettingsScreen(BuddySettingsState state, int tab) {
        super(Component.literal("Customize Buddy"));
        this.state = state;
        // Out-of-range tabs are clamped, so -1 opens Appearance and 7 opens Behavior.
        this.tab = Math.max(0, Math.min(3, tab));
    }

    public int tab() {
        return tab;
    }

    @Override
    protected void init() {
        int center = this.width / 2;
        // Content is centered vertically but never starts above y = 24 on short windows.
        int top = Math.max(24, this.height / 2 - 108);

        // Tab buttons are 96 wide with 5-pixel gaps, spanning from center - 202 to center + 197.
        addRenderableWidget(Button.builder(Component.literal("Appearance"), b -> switchTab(0))
                .bounds(center - 202, top, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Voice"), b -> switchTab(1))
                .bounds(center - 101, top, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Personality"), b -> switchTab(2))
                .bounds(center, top, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Behavior"), b -> switchTab(3))
                .bounds(center + 101, top, 96, 20).build());

        int y = top + 34;

        if (tab == 0) {
            buildAppearance(center, y);
        } else if (tab == 1) {
            buildVoice(center, y);
        } else if (tab == 2) {
            buildPersonality(center, y);
        } else {
            // Any tab other than 0–2 falls to Behavior; the constructor keeps tab within 0–3.
            buildBehavior(center, y);
        }

        // Done sits 196 below the tabs, clear of the lowest row of any tab, whose bottom edge is
        // at most top + 190.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(center - 50, top + 196, 100, 20).build());
    }

    private void buildAppearance(int center, int y) {
        nameBox = new EditBox(this.font, center - 150, y, 210, 20,
                Component.literal("Buddy name"));
        // The box holds at most 16 characters, and Save Name sends whatever text it holds when
        // clicked, not the stored name.
        nameBox.setMaxLength(16);
        nameBox.setValue(state.name == null ? "Buddy" : state.name);
        addRenderableWidget(nameBox);

        addRenderableWidget(Button.builder(Component.literal("Save Name"),
                        b -> send("rename", nameBox.getValue()))
                .bounds(center + 66, y, 84, 20).build());

        // The name row takes 28 pixels and each cycle row below it takes 26.
        y += 28;
        addCycleRow(center, y, "Breed", state.breed, "cycle_breed");
        y += 26;
        addCycleRow(center, y, "Fur", state.fur, "cycle_fur");
        y += 26;
        addCycleRow(center, y, "Pattern", state.pattern, "cycle_pattern");
        y += 26;
        addCycleRow(center, y, "Collar", state.collar, "cycle_collar");
        y += 26;
        addCycleRow(center, y, "Accessory", state.accessory, "cycle_accessory");
    }

    private void buildVoice(int center, int y) {
        addCycleRow(center, y, "Buddy voice", state.voice, "cycle_voice");
        y += 26;
        addAdjustRow(center, y, "Voice volume",
                Math.round(state.voiceVolume * 100.0F) + "%",
                "volume_down", "volume_up");
        y += 26;
        addToggleRow(center, y, "Push-to-talk", state.voiceInputEnabled, "toggle_voice_input");
        y += 26;
        addToggleRow(center, y, "Buddy speaks aloud", state.spokenRepliesEnabled,
                "toggle_spoken_replies");
        y += 26;
        addToggleRow(center, y, "Show transcript", state.showVoiceTranscript,
                "toggle_transcript");
        y += 32;

        Button ptt = Button.builder(
                        Component.literal("Push-to-talk: " + state.pushToTalkLabel),
                        b -> {
                        })
                .bounds(center - 150, y, 300, 20)
                .build();
        // Disabled so it only displays the key label and does nothing when clicked.
        ptt.active = false;
        addRenderableWidget(ptt);
    }

    private void buildPersonality(int center, int y) {
        addAdjustRow(center, y, "Playful", levelName(state.playfulness),
                "playful_down", "playful_up");
        y += 26;
        addAdjustRow(center, y, "Curious", levelName(state.curiosity),
                "curious_down", "curious_up");
        y += 26;
        addAdjustRow(center, y, "Brave", levelName(state.bravery),
                "brave_down", "brave_up");
        y += 26;
        addAdjustRow(center, y, "Talkative", levelName(state.talkativeness),
                "talkative_down", "talkative_up");
        y += 26;
        addToggleRow(center, y, "Use Master after intro", state.addressOwnerAsMaster,
                "toggle_master");
    }

    private void buildBehavior(int center, int y) {
        addToggleRow(center, y, "Scent digging", state.diggingEnabled,
                "toggle_digging");
        y += 26;
        addToggleRow(center, y, "Animal callouts", state.animalCalloutsEnabled,
                "toggle_callouts");
        y += 26;
        addToggleRow(center, y, "Animal distractions", state.animalDistractionsEnabled,
                "toggle_distractions");
        y += 32;

        Button hint = Button.builder(
                        Component.literal("Voice: 'find something' / 'stop digging'"),
                        b -> {
                        })
                .bounds(center - 150, y, 300, 20)
                .build();
        hint.active = false;
        addRenderableWidget(hint);
    }

    /**
     * Clicking sends the action with an empty value; the screen does not pick the next value
     * itself.
     */
    private void addCycleRow(int center, int y, String label, String value, String action) {
        addRenderableWidget(Button.builder(
                        Component.literal(label + ": " + value),
                        b -> send(action, ""))
                .bounds(center - 150, y, 300, 20)
                .build());
    }

    private void addToggleRow(
            int center,
            int y,
            String label,
            boolean enabled,
            String action
    ) {
        addRenderableWidget(Button.builder(
                        Component.literal(label + ": " + (enabled ? "ON" : "OFF")),
                        b -> send(action, ""))
                .bounds(center - 150, y, 300, 20)
                .build());
    }

    private void addAdjustRow(
            int center,
            int y,
            String label,
            String value,
            String down,
            String up
    ) {
        // The row is laid out as a 32-wide minus button from center - 150, a 224-wide disabled
        // label from center - 112, and a 32-wide plus button ending at center + 150.
        addRenderableWidget(Button.builder(Component.literal("-"), b -> send(down, ""))
                .bounds(center - 150, y, 32, 20).build());

        Button display = Button.builder(Component.literal(label + ": " + value), b -> {
                })
                .bounds(center - 112, y, 224, 20)
                .build();
        display.active = false;
        addRenderableWidget(display);

        addRenderableWidget(Button.builder(Component.literal("+"), b -> send(up, ""))
                .bounds(center + 118, y, 32, 20).build());
    }

    private void switchTab(int newTab) {
        // Building a new screen reruns init, so all widgets are rebuilt for the new tab from the
        // same state.
        minecraft.gui.setScreen(new BuddySettingsScreen(state, newTab));
    }

    private void send(String action, String value) {
        // Every control goes through here, and a null value is sent as an empty string so the
        // payload always carries text.
        ClientPlayNetworking.send(new BuddySettingsActionPayload(action, value == null ? "" : value));
    }

    private static String levelName(int value) {
        // Levels are clamped to 0–4 before lookup, so -3 reads Very Low, 9 reads Very High, and 2
        // falls to the default, Balanced.
        return switch (Math.max(0, Math.min(4, value))) {
            case 0 -> "Very Low";
            case 1 -> "Low";
            case 3 -> "High";
            case 4 -> "Very High";
            default -> "Balanced";
        };
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The title line sits 18 pixels above the tab row when neither is clamped, and shows the
        // form next to the name.
        graphics.text(this.font,
                "Customize Buddy — " + (state.name == null ? "Buddy" : state.name)
                        + " (" + state.form + ")",
                this.width / 2 - 150,
                Math.max(8, this.height / 2 - 126),
                0xFFFFFFFF,
                true);

        if (tab == 1) {
            graphics.text(this.font,
                    "Hold V to talk; release to send. Rebind it in Options > Controls.",
                    this.width / 2 - 150,
                    Math.max(8, this.height / 2 + 72),
                    0xFFAAAAAA,
                    false);
        }
    }

    @Override
    public void onClose() {
        // Setting no screen returns to the game; nothing is sent on close, since every change was
        // sent as it was clicked.
        minecraft.gui.setScreen(null);
    }
}
