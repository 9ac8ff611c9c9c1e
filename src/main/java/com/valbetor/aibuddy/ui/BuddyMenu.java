/*
 * Builds chat menus for a buddy from styled text components whose click events run or prefill
 * /buddy commands. send posts the command menu, sendStatus posts a status panel with a compact
 * button bar, and sendSettings hands off to the settings snapshot instead of writing to chat. The
 * row and button helpers share one rule: a command ending in a space is suggested into the chat
 * box so the player can type the rest, as with "/buddy ask ", while any other command runs at once
 * on click. Both panels open with the same header and end with the transform row.
 */
package com.valbetor.aibuddy.ui;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.CompanionForm;
import com.valbetor.aibuddy.settings.BuddySettingsService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

/** Clickable chat menu and status panel for the buddy — tap buttons to run /buddy commands. */
public final class BuddyMenu {

    private BuddyMenu() {}

    /**
     * Each row is its own system message, so menu lines arrive in the order they are sent here.
     */
    public static void send(ServerPlayer player, BuddyCompanion buddy) {
        player.sendSystemMessage(header(buddy));
        player.sendSystemMessage(Component.literal("  Hold V to talk • B opens Buddy Settings")
                .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal("  Try: sit, stand, bark, jump, roll over, go play")
                .withStyle(ChatFormatting.DARK_GRAY));
        player.sendSystemMessage(row("Follow Me", "/buddy follow"));
        player.sendSystemMessage(row("Stay Here", "/buddy stay"));
        // Sit, trick and play rows appear only for BuddyDogEntity; other companions get just the
        // shared rows.
        if (buddy instanceof BuddyDogEntity dog) {
            // The label and command are chosen from the sit state at the moment of sending, so a
            // menu already in chat does not flip when the dog later stands or sits.
            player.sendSystemMessage(row(dog.isOrderedToSit() ? "Stand Up" : "Sit",
                    dog.isOrderedToSit() ? "/buddy stand" : "/buddy sit"));
            player.sendSystemMessage(row("Bark", "/buddy bark"));
            player.sendSystemMessage(row("Jump", "/buddy jump"));
            player.sendSystemMessage(row("Roll Over", "/buddy rollover"));
            player.sendSystemMessage(row("Go Play", "/buddy play"));
        }
        player.sendSystemMessage(row("Guard Me", "/buddy guard"));
        player.sendSystemMessage(row("Come", "/buddy come"));
        player.sendSystemMessage(row("Go Home", "/buddy home"));
        // The trailing space makes this row a suggestion, leaving the cursor after "ask" for the
        // player's message.
        player.sendSystemMessage(row("Talk", "/buddy ask "));
        player.sendSystemMessage(row("Status", "/buddy status"));
        player.sendSystemMessage(row("Customize Buddy — Name + Appearance", "/buddy settings"));
        player.sendSystemMessage(row("Family Status", "/buddy family status"));
        player.sendSystemMessage(transformRow(buddy.getForm()));
    }

    public static void sendStatus(ServerPlayer player, BuddyCompanion buddy, BuddyConfig config) {
        // distanceToSqr gives the squared distance, so the square root is taken before formatting;
        // 30.25 becomes "5.5 blocks".
        double distance = Math.sqrt(buddy.asEntity().distanceToSqr(player));
        String home = buddy.getMemory().home != null ? "set" : "not set";
        // A disabled config wins, so the panel shows "disabled" even when a key is set;
        // isConfigured is checked only when the config is enabled.
        String ai = !config.enabled ? "disabled"
                : config.isConfigured() ? "online" : "enabled, no API key";

        player.sendSystemMessage(header(buddy));
        player.sendSystemMessage(statusLine("Form", buddy.getForm().displayName()));
        player.sendSystemMessage(Component.literal("  " + hearts(buddy))
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED)));
        player.sendSystemMessage(statusLine("Mode", buddy.getMode().toString()));
        player.sendSystemMessage(statusLine("AI", ai));
        player.sendSystemMessage(statusLine("Home", home));
        player.sendSystemMessage(statusLine("Distance", String.format("%.1f blocks", distance)));

        // The status buttons go into a single message, separated by two spaces, unlike the
        // one-row-per-message menu in send.
        MutableComponent buttons = Component.literal("  ");
        buttons.append(button("FOLLOW", "/buddy follow")).append(Component.literal("  "));
        buttons.append(button("STAY", "/buddy stay")).append(Component.literal("  "));
        buttons.append(button("GUARD", "/buddy guard")).append(Component.literal("  "));
        buttons.append(button("HOME", "/buddy home")).append(Component.literal("  "));
        buttons.append(button("TALK", "/buddy ask "));
        player.sendSystemMessage(buttons);
        player.sendSystemMessage(transformRow(buddy.getForm()));
    }

    /**
     * Settings are not drawn in chat here; the snapshot payload is sent for the client to display.
     */
    public static void sendSettings(ServerPlayer player, BuddyCompanion buddy) {
        BuddySettingsService.sendSnapshot(player, buddy);
    }

    /**
     * When suggest is true the command is only suggested, so the player can edit text before
     * sending, and the button reads [Change]. Otherwise it runs immediately as [Next].
     */
    private static MutableComponent valueRow(String label, String value, String command, boolean suggest) {
        MutableComponent line = Component.literal("  " + label + ": ").withStyle(ChatFormatting.GRAY);
        line.append(Component.literal(value).withStyle(ChatFormatting.WHITE));
        ClickEvent event = suggest ? new ClickEvent.SuggestCommand(command) : new ClickEvent.RunCommand(command);
        line.append(Component.literal(suggest ? "  [Change]" : "  [Next]")
                .withStyle(Style.EMPTY.withClickEvent(event).withColor(ChatFormatting.AQUA)));
        return line;
    }

    /**
     * Builds "label: value  [-] [+]", where each bracket runs its own command immediately.
     */
    private static MutableComponent adjustRow(String label, String value, String minus, String plus) {
        MutableComponent line = Component.literal("  " + label + ": ").withStyle(ChatFormatting.GRAY);
        line.append(Component.literal(value).withStyle(ChatFormatting.WHITE));
        line.append(Component.literal("  [-]")
                .withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand(minus))
                        .withColor(ChatFormatting.AQUA)));
        line.append(Component.literal(" [+]")
                .withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand(plus))
                        .withColor(ChatFormatting.AQUA)));
        return line;
    }

    private static MutableComponent levelRow(String label, int value, String dec, String inc) {
        // Maps a level to a word after clamping the index to 0..4, so 7 shows "Very High" and -1
        // shows "Very Low".
        String[] names = { "Very Low", "Low", "Balanced", "High", "Very High" };
        int idx = Math.max(0, Math.min(4, value));
        return adjustRow(label, names[idx], dec, inc);
    }

    /**
     * ON is green and OFF is red; the [Toggle] button runs the command, but this line only shows
     * the state as it was when the line was built.
     */
    private static MutableComponent settingRow(String label, boolean enabled, String command) {
        MutableComponent line = Component.literal("  " + label + ": ").withStyle(ChatFormatting.GRAY);
        line.append(Component.literal(enabled ? "ON" : "OFF")
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
        line.append(Component.literal("  [Toggle]")
                .withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand(command))
                        .withColor(ChatFormatting.AQUA)));
        return line;
    }

    private static MutableComponent transformRow(CompanionForm current) {
        MutableComponent line = Component.literal("  Transform: ").withStyle(ChatFormatting.GRAY);
        line.append(formButton("Dog", CompanionForm.DOG, current));
        line.append(Component.literal("  "));
        line.append(formButton("Horse", CompanionForm.HORSE, current));
        line.append(Component.literal("  "));
        line.append(formButton("Bird", CompanionForm.BIRD, current));
        return line;
    }

    /**
     * The current form is drawn bold green with no click event, so it cannot be picked again;
     * other forms run "/buddy transform" with the lowercased enum name, so HORSE gives "/buddy
     * transform horse".
     */
    private static MutableComponent formButton(String label, CompanionForm target, CompanionForm current) {
        if (target == current) {
            return Component.literal("[" + label + "]")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);
        }
        String cmd = "/buddy transform " + target.name().toLowerCase();
        return Component.literal("[" + label + "]")
                .withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand(cmd))
                        .withColor(ChatFormatting.AQUA));
    }

    /**
     * Each heart stands for two health points, rounded: 15 of 20 health gives round(7.5)=8 filled
     * out of round(10)=10 total, so 8 full and 2 empty hearts.
     */
    private static String hearts(BuddyCompanion buddy) {
        float hp = buddy.asEntity().getHealth();
        float max = buddy.asEntity().getMaxHealth();
        int full = Math.round(hp / 2f);
        int total = Math.round(max / 2f);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < total; i++) {
            sb.append(i < full ? "❤" : "♡");
        }
        return sb.toString();
    }

    private static MutableComponent statusLine(String label, String value) {
        return Component.literal("  " + label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    private static MutableComponent button(String label, String command) {
        // This uses the same trailing-space rule as row, for the compact bracketed buttons in the
        // status bar.
        boolean suggest = command.endsWith(" ");
        ClickEvent event = suggest
                ? new ClickEvent.SuggestCommand(command)
                : new ClickEvent.RunCommand(command);
        return Component.literal("[" + label + "]")
                .withStyle(Style.EMPTY.withClickEvent(event).withColor(ChatFormatting.AQUA));
    }

    /**
     * The header uses the entity's custom name when one is present, which BuddySettingsService
     * sets on rename, and falls back to "Buddy" otherwise.
     */
    private static MutableComponent header(BuddyCompanion buddy) {
        String name = buddy.asEntity().getCustomName() != null
                ? buddy.asEntity().getCustomName().getString()
                : "Buddy";
        return Component.literal("--- " + name + " ---").withStyle(ChatFormatting.GOLD);
    }

    /**
     * Rows are indented with a bullet and coloured aqua, whether they run or suggest their
     * command.
     */
    private static MutableComponent row(String label, String command) {
        boolean suggest = command.endsWith(" ");
        ClickEvent event = suggest
                ? new ClickEvent.SuggestCommand(command)
                : new ClickEvent.RunCommand(command);
        return Component.literal("  ▸ " + label)
                .withStyle(Style.EMPTY.withClickEvent(event).withColor(ChatFormatting.AQUA));
    }
}
