/*
 * Implements the /buddy command tree, which lets a player control, inspect, customise and repair
 * their companion from chat commands. register wires each literal or argument to a private
 * handler. Most handlers resolve the calling player, look up a nearby companion through
 * findCompanion, and then either pass an ActionRequest to ActionExecutor or edit the companion's
 * BuddyIdentity and push the change through BuddyOwnershipRegistry.syncIfBonded and
 * BuddyMenu.sendSettings. Every handler reads the shared static AIBuddyMod.CONFIG at call time, so
 * a /buddy reload takes effect on the next command. Free text that matches no subcommand goes to
 * BuddyChatRouter.
 */
package com.valbetor.aibuddy.command;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.action.ActionExecutor;
import com.valbetor.aibuddy.action.ActionRequest;
import com.valbetor.aibuddy.action.BuddyAction;
import com.valbetor.aibuddy.chat.BuddyChatRouter;
import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyCollarColor;
import com.valbetor.aibuddy.customization.BuddyFurColor;
import com.valbetor.aibuddy.customization.BuddyFurPattern;
import com.valbetor.aibuddy.customization.BuddyVoice;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyIdentity;
import com.valbetor.aibuddy.entity.BuddyOwnershipRegistry;
import com.valbetor.aibuddy.entity.CompanionForm;
import com.valbetor.aibuddy.family.BuddyFamilyManager;
import com.valbetor.aibuddy.item.BuddyBallItem;
import com.valbetor.aibuddy.ui.BuddyMenu;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Registers and handles the /buddy command tree. */
public final class BuddyCommands {
    /**
     * The private constructor blocks instantiation; the class only holds static handlers.
     */
    private BuddyCommands() {
    }

    /**
     * Builds the whole tree under one "buddy" literal. Some paths share a handler: "verify" and
     * "releasecheck", bare "home" and "home go", and "transform X" and the short "X" form all run
     * the same code. Bare "/buddy" shows help.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier tries a matching literal before the trailing greedy "message" argument. So
        // "/buddy stay" runs the stay handler rather than chat, and "/buddy ask <message>" is the
        // way to send chat that starts with a subcommand word.
        dispatcher.register(
                Commands.literal("buddy")
                        .executes(BuddyCommands::help)
                        .then(Commands.literal("summon").executes(BuddyCommands::summon))
                        .then(Commands.literal("reset").executes(BuddyCommands::reset))
                        .then(Commands.literal("reload").executes(BuddyCommands::reload))
                        .then(Commands.literal("status").executes(BuddyCommands::status))
                        .then(Commands.literal("debug").executes(BuddyCommands::debug))
                        .then(Commands.literal("verify").executes(BuddyCommands::verifyReleaseCandidate))
                        .then(Commands.literal("releasecheck").executes(BuddyCommands::verifyReleaseCandidate))
                        .then(Commands.literal("repair").executes(BuddyCommands::repair))
                        .then(Commands.literal("settings").executes(BuddyCommands::settings))
                        .then(Commands.literal("family")
                                .then(Commands.literal("meet").executes(BuddyCommands::familyMeet))
                                .then(Commands.literal("recall").executes(BuddyCommands::familyRecall))
                                .then(Commands.literal("status").executes(BuddyCommands::familyStatus))
                                .then(Commands.literal("puppies").executes(BuddyCommands::familyPuppies))
                                .then(Commands.literal("name")
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(BuddyCommands::familyName)))
                                .then(Commands.literal("puppyname")
                                        .then(Commands.argument("number", IntegerArgumentType.integer(1, 3))
                                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                                        .executes(BuddyCommands::familyPuppyName)))))
                        .then(Commands.literal("setting")
                                .then(Commands.literal("master").executes(ctx -> toggleSetting(ctx, "master")))
                                .then(Commands.literal("callouts").executes(ctx -> toggleSetting(ctx, "callouts")))
                                .then(Commands.literal("distractions").executes(ctx -> toggleSetting(ctx, "distractions")))
                                .then(Commands.literal("breed").executes(ctx -> cycleSetting(ctx, "breed")))
                                .then(Commands.literal("fur").executes(ctx -> cycleSetting(ctx, "fur")))
                                .then(Commands.literal("pattern").executes(ctx -> cycleSetting(ctx, "pattern")))
                                .then(Commands.literal("collar").executes(ctx -> cycleSetting(ctx, "collar")))
                                .then(Commands.literal("accessory").executes(ctx -> cycleSetting(ctx, "accessory")))
                                .then(Commands.literal("voice").executes(ctx -> cycleSetting(ctx, "voice")))
                                .then(Commands.literal("volume")
                                        .then(Commands.literal("up").executes(ctx -> adjustSetting(ctx, "volume", 1)))
                                        .then(Commands.literal("down").executes(ctx -> adjustSetting(ctx, "volume", -1))))
                                .then(Commands.literal("playful")
                                        .then(Commands.literal("up").executes(ctx -> adjustSetting(ctx, "playful", 1)))
                                        .then(Commands.literal("down").executes(ctx -> adjustSetting(ctx, "playful", -1))))
                                .then(Commands.literal("curious")
                                        .then(Commands.literal("up").executes(ctx -> adjustSetting(ctx, "curious", 1)))
                                        .then(Commands.literal("down").executes(ctx -> adjustSetting(ctx, "curious", -1))))
                                .then(Commands.literal("brave")
                                        .then(Commands.literal("up").executes(ctx -> adjustSetting(ctx, "brave", 1)))
                                        .then(Commands.literal("down").executes(ctx -> adjustSetting(ctx, "brave", -1))))
                                .then(Commands.literal("talkative")
                                        .then(Commands.literal("up").executes(ctx -> adjustSetting(ctx, "talkative", 1)))
                                        .then(Commands.literal("down").executes(ctx -> adjustSetting(ctx, "talkative", -1)))))
                        .then(Commands.literal("rename")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(BuddyCommands::rename)))
                        .then(Commands.literal("follow").executes(BuddyCommands::follow))
                        .then(Commands.literal("stay").executes(BuddyCommands::stay))
                        .then(Commands.literal("come").executes(BuddyCommands::come))
                        .then(Commands.literal("sit").executes(BuddyCommands::sit))
                        .then(Commands.literal("stand").executes(BuddyCommands::stand))
                        .then(Commands.literal("bark").executes(ctx -> runAction(ctx, BuddyAction.BARK)))
                        .then(Commands.literal("jump").executes(ctx -> runAction(ctx, BuddyAction.JUMP)))
                        .then(Commands.literal("rollover").executes(ctx -> runAction(ctx, BuddyAction.ROLL_OVER)))
                        .then(Commands.literal("play").executes(ctx -> runAction(ctx, BuddyAction.FREE_ROAM)))
                        .then(Commands.literal("guard").executes(BuddyCommands::guard))
                        .then(Commands.literal("locations").executes(BuddyCommands::locations))
                        .then(Commands.literal("home")
                                .executes(BuddyCommands::homeGo)
                                .then(Commands.literal("set").executes(BuddyCommands::homeSet))
                                .then(Commands.literal("go").executes(BuddyCommands::homeGo)))
                        .then(Commands.literal("remember")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(BuddyCommands::remember)))
                        .then(Commands.literal("goto")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(BuddyCommands::goTo)))
                        .then(Commands.literal("forget")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(BuddyCommands::forget)))
                        .then(Commands.literal("find")
                                .then(Commands.argument("resource", StringArgumentType.greedyString())
                                        .executes(BuddyCommands::find)))
                        .then(Commands.literal("build")
                                .executes(ctx -> build(ctx, "house"))
                                .then(Commands.argument("structure", StringArgumentType.greedyString())
                                        .executes(ctx -> build(ctx, StringArgumentType.getString(ctx, "structure")))))
                        .then(Commands.literal("markers").executes(BuddyCommands::markers))
                        .then(Commands.literal("goal")
                                .executes(BuddyCommands::reportGoal)
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(BuddyCommands::setGoal)))
                        .then(Commands.literal("lastdeath").executes(BuddyCommands::lastDeath))
                        .then(Commands.literal("transform")
                                .then(Commands.literal("dog").executes(ctx -> transform(ctx, CompanionForm.DOG)))
                                .then(Commands.literal("horse").executes(ctx -> transform(ctx, CompanionForm.HORSE)))
                                .then(Commands.literal("bird").executes(ctx -> transform(ctx, CompanionForm.BIRD))))
                        .then(Commands.literal("dog").executes(ctx -> transform(ctx, CompanionForm.DOG)))
                        .then(Commands.literal("horse").executes(ctx -> transform(ctx, CompanionForm.HORSE)))
                        .then(Commands.literal("bird").executes(ctx -> transform(ctx, CompanionForm.BIRD)))
                        .then(Commands.literal("ask")
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(BuddyCommands::chat)))
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(BuddyCommands::chat)));
    }

    /**
     * Throws a CommandSyntaxException when the source is not a player, such as the server console.
     * Every handler that calls it therefore fails before doing any work for such sources.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * The false flag on sendSuccess keeps the reply to the caller instead of also broadcasting it
     * to operators.
     */
    private static void reply(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
    }

    /**
     * Returns null both when no entity is found and when the found entity is not a BuddyCompanion.
     * Callers treat null as "no Buddy nearby".
     */
    private static BuddyCompanion findCompanion(ServerPlayer player) {
        // Passes 64.0 to AIBuddyMod.findBuddyFor. The handlers that need a companion close at hand
        // (settings, rename, forget, the setting edits) all depend on this lookup.
        LivingEntity buddy = AIBuddyMod.findBuddyFor(player, 64.0D);
        return buddy instanceof BuddyCompanion companion ? companion : null;
    }

    /**
     * Shared path for the simple action commands. The companion may be null and is still handed to
     * ActionExecutor, which produces the text reply for that case. The command always returns 1,
     * whatever the result text says.
     */
    private static int runAction(CommandContext<CommandSourceStack> ctx, BuddyAction action) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        // ActionRequest.of(action) builds a request with no parameters. The handlers that take
        // arguments build their requests with a parameter map instead.
        String result = ActionExecutor.execute(player, buddy, ActionRequest.of(action), AIBuddyMod.CONFIG);
        reply(ctx, AIBuddyMod.CONFIG.chatPrefix + ": " + result);
        return 1;
    }

    /**
     * Maps the target form to its transform action and runs it through ActionExecutor like any
     * other action, so the switching itself happens there and not here.
     */
    private static int transform(CommandContext<CommandSourceStack> ctx, CompanionForm targetForm) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        // A switch expression over the enum must cover every constant. If a CompanionForm value is
        // added, this stops compiling until a case is added for it.
        BuddyAction action = switch (targetForm) {
            case DOG -> BuddyAction.TRANSFORM_DOG;
            case HORSE -> BuddyAction.TRANSFORM_HORSE;
            case BIRD -> BuddyAction.TRANSFORM_BIRD;
        };
        // The empty Map.of() means the transform action receives no parameters. Only the action
        // constant carries the target form.
        String result = ActionExecutor.execute(player, buddy, new ActionRequest(action, Map.of()), AIBuddyMod.CONFIG);
        reply(ctx, AIBuddyMod.CONFIG.chatPrefix + ": " + result);
        return 1;
    }

    /**
     * Sends help one line at a time because each reply becomes a separate chat message. The buddy
     * name is read from config on every call, so a reload changes it immediately.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        reply(ctx, "--- " + AIBuddyMod.CONFIG.buddyName + " ---");
        reply(ctx, "Don't have a Buddy yet? Keep an eye out for a friendly stray dog out in the world - feed or pet it a few times and it'll decide to stick with you. No summoning needed.");
        reply(ctx, "Once bonded: just press T and talk to " + AIBuddyMod.CONFIG.buddyName + " normally - \"" + AIBuddyMod.CONFIG.buddyName + " follow me\", \"" + AIBuddyMod.CONFIG.buddyName + " come here\", \"" + AIBuddyMod.CONFIG.buddyName + " turn into a horse\", etc. No slash command needed for normal play.");
        reply(ctx, "Everything below is a developer/recovery command, useful if chat is ever unavailable:");
        reply(ctx, "/buddy <message> or /buddy ask <message> - talk to " + AIBuddyMod.CONFIG.buddyName);
        reply(ctx, "/buddy summon | follow | stay | come | sit | stand | bark | jump | rollover | play | guard | status | settings");
        reply(ctx, "/buddy home set | home | home go | remember <name> | goto <name> | locations | forget <name>");
        reply(ctx, "/buddy find <resource> | build [house|barn|enchanting room] | markers | goal [text] | lastdeath");
        reply(ctx, "/buddy transform dog|horse|bird (or just /buddy dog | horse | bird) - same Buddy, new form");
        reply(ctx, "/buddy family meet | family recall | family status | family puppies | family name <name> | family puppyname <1-3> <name>");
        reply(ctx, "/buddy reset | reload | debug | verify | repair");
        // The extra line appears only when the config reports no API key configured, for example
        // right after a fresh install.
        if (!AIBuddyMod.CONFIG.isConfigured()) {
            reply(ctx, AIBuddyMod.CONFIG.buddyName + " doesn't have an AI brain yet - see the README to add a free Groq API key. Follow/stay/come/sit/guard/home/status all work without it.");
        }
        return 1;
    }

    /**
     * Delegates entirely to AIBuddyMod.summonOrRecallBuddy and replies nothing itself, so any
     * feedback comes from that method.
     */
    private static int summon(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        AIBuddyMod.summonOrRecallBuddy(player);
        return 1;
    }

    /**
     * Clears only this player's conversation history, keyed by UUID. The companion's identity and
     * remembered places are left untouched.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        // Removing a key that is absent does nothing, so running reset twice is harmless.
        AIBuddyMod.CHAT_HISTORY.remove(player.getUUID());
        reply(ctx, AIBuddyMod.CONFIG.buddyName + " forgot our conversation. Fresh start!");
        return 1;
    }

    /**
     * Swaps in a freshly loaded config object. Handlers that read AIBuddyMod.CONFIG after this
     * point see the new values. The chat handler copies the config into a local before calling the
     * router, so a chat already in progress keeps the older one.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // The reply uses maskedKeyStatus instead of the raw key, so the key text does not appear
        // in chat.
        AIBuddyMod.CONFIG = BuddyConfig.load();
        reply(ctx, "[AI Buddy] Config reloaded. Groq key: " + AIBuddyMod.CONFIG.maskedKeyStatus() + ", AI enabled: " + AIBuddyMod.CONFIG.enabled);
        return 1;
    }

    /**
     * Shows the status menu when a companion is nearby. Otherwise it falls back to the
     * REPORT_STATUS action with a null companion, so the player still gets a text answer.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        // Returns whatever runAction returns, which is always 1, even though no companion was
        // found nearby.
        if (buddy == null) {
            return runAction(ctx, BuddyAction.REPORT_STATUS);
        }
        // Returns without sending a separate text reply; the menu is the entire response.
        BuddyMenu.sendStatus(player, buddy, AIBuddyMod.CONFIG);
        return 1;
    }

    /**
     * Prints diagnostic lines for the player's companion. It looks nearby first and then anywhere
     * loaded, so a companion far away still gets reported.
     */
    private static int debug(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        // The list is gathered before the single-companion lookup. Its size is reported as
        // loadedOwnedBodies and drives the duplicate warning at the end.
        List<LivingEntity> all = AIBuddyMod.findAllBondedBuddiesAnywhere(player);
        BuddyCompanion buddy = findCompanion(player);
        // This second lookup runs only when the nearby one failed. It lets the debug output cover
        // a companion outside findCompanion's range.
        if (buddy == null) {
            LivingEntity anywhere = AIBuddyMod.findBuddyAnywhere(player);
            if (anywhere instanceof BuddyCompanion c) {
                buddy = c;
            }
        }
        // Returns 0 so command blocks and functions can detect that nothing was reported.
        if (buddy == null) {
            reply(ctx, "[BuddyQA] No loaded Buddy entity found. Registry may still have a saved identity; use the whistle or /buddy summon to recover.");
            return 0;
        }
        LivingEntity e = buddy.asEntity();
        BuddyIdentity identity = buddy.getIdentity();
        reply(ctx, "[BuddyQA] form=" + buddy.getForm() + ", mode=" + buddy.getMode() + ", entity=" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
        reply(ctx, "[BuddyQA] health=" + String.format(Locale.ROOT, "%.1f/%.1f", e.getHealth(), e.getMaxHealth()) + ", distance=" + String.format(Locale.ROOT, "%.1f", Math.sqrt(e.distanceToSqr(player))) + ", pos=" + e.blockPosition() + ", dimension=" + BuddyDogEntity.dimensionKeyOf(e.level()));
        reply(ctx, "[BuddyQA] identity=" + identity.persistentId + ", name=" + identity.name + ", bond=" + identity.bondLevel() + ", loadedOwnedBodies=" + all.size() + ", vehicle=" + e.isVehicle() + ", nav=" + buddy.asEntity().getNavigation().isInProgress());
        reply(ctx, "[BuddyQA] " + BuddyFamilyManager.debugSummary(player));
        if (buddy instanceof BuddyDogEntity dog) {
            reply(ctx, "[BuddyQA] DOG " + dog.debugRuntimeState());
        }
        // More than one bonded body means duplicates. For example, two loaded bodies give size 2,
        // which triggers the prompt to run repair.
        if (all.size() > 1) {
            reply(ctx, "[BuddyQA] WARNING: duplicate owned Buddy bodies detected. Run /buddy repair.");
        }
        return 1;
    }

    /**
     * Runs the release checks and prints one PASS or WARN line per check, ending in an overall
     * verdict. The return value is 1 only when all three checks pass.
     */
    private static int verifyReleaseCandidate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        List<LivingEntity> all = AIBuddyMod.findAllBondedBuddiesAnywhere(player);
        LivingEntity any = AIBuddyMod.findBuddyAnywhere(player);
        BuddyCompanion buddy = any instanceof BuddyCompanion c ? c : null;
        // Requires exactly one loaded bonded body, a resolved companion and that companion being
        // alive. Zero bodies (not loaded) and two bodies (duplicates) both produce WARN.
        boolean primaryOk = all.size() == 1 && buddy != null && buddy.asEntity().isAlive();
        int ballCopies = BuddyBallItem.countInOwnerInventory(player);
        // Zero copies are accepted as well as one, matching the expected-state hint printed on the
        // WARN line. Two or more copies fail.
        boolean ballOk = ballCopies <= 1;

        reply(ctx, "[BuddyRC] " + (primaryOk ? "PASS" : "WARN") + " primaryBuddy loadedOwnedBodies=" + all.size()
                + (buddy == null ? ", loaded=false" : ", form=" + buddy.getForm()
                + ", alive=" + buddy.asEntity().isAlive()
                + ", health=" + String.format(Locale.ROOT, "%.1f/%.1f", buddy.asEntity().getHealth(), buddy.asEntity().getMaxHealth())));
        reply(ctx, "[BuddyRC] " + (ballOk ? "PASS" : "WARN") + " favoriteBall inventoryCopies=" + ballCopies + (ballOk ? "" : " (expected 0 during fetch or 1 otherwise)"));
        String familyQa = BuddyFamilyManager.releaseQaSummary(player);
        reply(ctx, "[BuddyRC] " + familyQa);
        reply(ctx, "[BuddyRC] CONFIG ai=" + AIBuddyMod.CONFIG.enabled + ", groqConfigured=" + AIBuddyMod.CONFIG.isConfigured()
                + ", voiceOut=" + AIBuddyMod.CONFIG.voiceEnabled + ", voiceIn=" + AIBuddyMod.CONFIG.voiceInputEnabled);
        if (buddy instanceof BuddyDogEntity dog) {
            reply(ctx, "[BuddyRC] DOG " + dog.debugRuntimeState());
        }

        // The family check counts as passed only when its summary text starts with "PASS". This
        // ties the verdict to the exact wording BuddyFamilyManager.releaseQaSummary produces.
        boolean pass = primaryOk && ballOk && familyQa.startsWith("PASS");
        reply(ctx, pass
                ? "[BuddyRC] CORE PASS. Run the physical smoke matrix before publishing."
                : "[BuddyRC] WARNING. Fix the WARN lines above before publishing; /buddy repair is safe for primary-body/runtime conflicts.");
        // Returning 0 on failure lets scripted checks tell a failed verification from a passed
        // one.
        return pass ? 1 : 0;
    }

    /**
     * Clears up duplicate bodies first and then repairs the remaining companion's runtime state.
     * Doing the duplicate step first means the lookup below sees the state after duplicates are
     * handled.
     */
    private static int repair(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        // Runs before any lookup so that findCompanion does not pick up a body that this call is
        // about to deal with.
        AIBuddyMod.resolveDuplicateBondedBuddies(player);
        BuddyCompanion buddy = findCompanion(player);
        // Falls back to a companion loaded anywhere, the same two-stage lookup debug uses, so a
        // distant companion can still be repaired.
        if (buddy == null) {
            LivingEntity anywhere = AIBuddyMod.findBuddyAnywhere(player);
            if (anywhere instanceof BuddyCompanion c) {
                buddy = c;
            }
        }
        if (buddy == null) {
            reply(ctx, "[BuddyQA] No loaded Buddy to repair. Use the whistle or /buddy summon to recover the saved identity.");
            return 0;
        }
        // The && short-circuits, so repairRuntimeStateNow runs only for dog bodies. Other forms
        // always report "no contradictory state".
        boolean changed = buddy instanceof BuddyDogEntity dog && dog.repairRuntimeStateNow();
        // Runs even when nothing changed, so the ownership record is refreshed on every successful
        // repair.
        BuddyOwnershipRegistry.syncIfBonded(buddy);
        reply(ctx, changed
                ? "[BuddyQA] Repaired contradictory runtime state and refreshed ownership."
                : "[BuddyQA] No contradictory runtime state found; ownership snapshot refreshed.");
        return 1;
    }

    /**
     * The family commands pass the player straight to BuddyFamilyManager and echo its result
     * string behind a fixed prefix. They always return 1, even when that text reports a failure.
     */
    private static int familyMeet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        reply(ctx, "[Buddy Family] " + BuddyFamilyManager.meetCompanion(player(ctx)));
        return 1;
    }

    private static int familyRecall(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        reply(ctx, "[Buddy Family] " + BuddyFamilyManager.recallFamily(player(ctx)));
        return 1;
    }

    private static int familyStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        reply(ctx, "[Buddy Family] " + BuddyFamilyManager.status(player(ctx)));
        return 1;
    }

    /**
     * The greedy argument takes the rest of the line, so a name may contain spaces; any checks on
     * it are left to renameMate.
     */
    private static int familyName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        reply(ctx, "[Buddy Family] " + BuddyFamilyManager.renameMate(player(ctx), name));
        return 1;
    }

    /**
     * Always returns 1; whether a litter was actually created is shown only in the returned text.
     */
    private static int familyPuppies(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        reply(ctx, "[Buddy Family] " + BuddyFamilyManager.createLitter(player(ctx)));
        return 1;
    }

    /**
     * Brigadier has already limited number to 1 through 3, so renamePuppy never receives a value
     * outside that range from this command.
     */
    private static int familyPuppyName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int number = IntegerArgumentType.getInteger(ctx, "number");
        String name = StringArgumentType.getString(ctx, "name");
        reply(ctx, "[Buddy Family] " + BuddyFamilyManager.renamePuppy(player(ctx), number, name));
        return 1;
    }

    /**
     * Opens the settings menu only for a nearby companion and returns 0 otherwise. The toggle,
     * cycle, adjust and rename handlers all redisplay this same menu after a change.
     */
    private static int settings(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        if (buddy == null) {
            reply(ctx, "Buddy needs to be nearby to customize him.");
            return 0;
        }
        BuddyMenu.sendSettings(player, buddy);
        return 1;
    }

    /**
     * Flips one boolean on the identity, saves it to the registry and reopens the menu. Running
     * the same toggle twice restores the original value.
     */
    private static int toggleSetting(CommandContext<CommandSourceStack> ctx, String setting) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        if (buddy == null) {
            reply(ctx, "Buddy needs to be nearby to customize him.");
            return 0;
        }
        BuddyIdentity identity = buddy.getIdentity();
        // The keys here must match the strings register passes. Any other key falls to the default
        // branch.
        switch (setting) {
            case "master" -> identity.addressOwnerAsMaster = !identity.addressOwnerAsMaster;
            case "callouts" -> identity.animalCalloutsEnabled = !identity.animalCalloutsEnabled;
            case "distractions" -> identity.animalDistractionsEnabled = !identity.animalDistractionsEnabled;
            // Returns early, before the sync and menu refresh, so an unknown key changes nothing
            // and reports 0.
            default -> {
                return 0;
            }
        }
        // Persisting after the flip keeps the registry copy in step with the live identity.
        BuddyOwnershipRegistry.syncIfBonded(buddy);
        BuddyMenu.sendSettings(player, buddy);
        return 1;
    }

    /**
     * Moves one appearance or voice field to the next enum value via next(). The result goes to
     * the live entity, then the registry, then the menu.
     */
    private static int cycleSetting(CommandContext<CommandSourceStack> ctx, String setting) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        if (buddy == null) {
            reply(ctx, "Buddy needs to be nearby to customize him.");
            return 0;
        }
        BuddyIdentity identity = buddy.getIdentity();
        switch (setting) {
            // A null field is treated as its listed default before advancing. So the first cycle
            // from null lands on the value after the default, for example LABRADOR.next() for
            // breed, not on LABRADOR itself.
            case "breed" -> identity.breed = (identity.breed == null ? BuddyBreed.LABRADOR : identity.breed).next();
            case "fur" -> identity.furColor = (identity.furColor == null ? BuddyFurColor.CLASSIC : identity.furColor).next();
            case "pattern" -> identity.furPattern = (identity.furPattern == null ? BuddyFurPattern.SADDLE : identity.furPattern).next();
            case "collar" -> identity.collarColor = (identity.collarColor == null ? BuddyCollarColor.RED : identity.collarColor).next();
            case "accessory" -> identity.accessory = (identity.accessory == null ? BuddyAccessory.NONE : identity.accessory).next();
            case "voice" -> identity.voice = (identity.voice == null ? BuddyVoice.TROY : identity.voice).next();
            default -> {
                return 0;
            }
        }
        // Applies the identity's new appearance to a dog body before the registry sync. Without
        // it, the stored value changes while the visible model keeps the old look.
        syncCustomization(buddy);
        BuddyOwnershipRegistry.syncIfBonded(buddy);
        BuddyMenu.sendSettings(player, buddy);
        return 1;
    }

    /**
     * Steps a personality level or the voice volume by delta, which is +1 or -1 from register, and
     * clamps the result to its range.
     */
    private static int adjustSetting(CommandContext<CommandSourceStack> ctx, String setting, int delta) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        if (buddy == null) {
            reply(ctx, "Buddy needs to be nearby to customize him.");
            return 0;
        }
        BuddyIdentity identity = buddy.getIdentity();
        switch (setting) {
            // The four personality traits share BuddyIdentity.clampLevel, so their range is set in
            // one place.
            case "playful" -> identity.playfulness = BuddyIdentity.clampLevel(identity.playfulness + delta);
            case "curious" -> identity.curiosity = BuddyIdentity.clampLevel(identity.curiosity + delta);
            case "brave" -> identity.bravery = BuddyIdentity.clampLevel(identity.bravery + delta);
            case "talkative" -> identity.talkativeness = BuddyIdentity.clampLevel(identity.talkativeness + delta);
            // Volume moves in steps of 0.1 within [0.5, 1.15]. For example, 1.1 + 0.1 = 1.2 clamps
            // to 1.15, and stepping down from there gives 1.05.
            case "volume" -> identity.voiceVolume = Math.max(0.5F, Math.min(1.15F, identity.voiceVolume + delta * 0.1F));
            default -> {
                return 0;
            }
        }
        // Unlike cycleSetting, this path makes no syncCustomization call; only the registry and
        // the menu are updated.
        BuddyOwnershipRegistry.syncIfBonded(buddy);
        BuddyMenu.sendSettings(player, buddy);
        return 1;
    }

    /**
     * Renames a nearby companion. The cleaned name is written to the identity and to the entity's
     * visible name tag, then saved and shown.
     */
    private static int rename(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        if (buddy == null) {
            reply(ctx, "Buddy needs to be nearby to rename him.");
            return 0;
        }
        // sanitizeName returns null for a name it rejects, and the handler stops there with no
        // change made.
        String cleaned = BuddyIdentity.sanitizeName(StringArgumentType.getString(ctx, "name"));
        if (cleaned == null) {
            reply(ctx, "That name doesn't work. Try 1-16 letters/numbers/spaces.");
            return 0;
        }
        BuddyIdentity identity = buddy.getIdentity();
        // hasChosenName marks the name as set by the player, separate from whatever name the
        // identity held before.
        identity.name = cleaned;
        identity.hasChosenName = true;
        // The custom name is also set on the entity itself, so the tag above the body shows the
        // new name right away.
        buddy.asEntity().setCustomName(Component.literal(cleaned));
        buddy.asEntity().setCustomNameVisible(true);
        BuddyOwnershipRegistry.syncIfBonded(buddy);
        reply(ctx, "Buddy is now named " + cleaned + ".");
        BuddyMenu.sendSettings(player, buddy);
        return 1;
    }

    /**
     * Only a BuddyDogEntity copies appearance from its identity here. Other forms skip this step
     * silently.
     */
    private static void syncCustomization(BuddyCompanion buddy) {
        if (buddy instanceof BuddyDogEntity dog) {
            dog.syncCustomizationFromIdentity();
        }
    }


    /**
     * These one-line handlers map a subcommand straight to an action through runAction, so each
     * returns 1 and replies with the executor's text.
     */
    private static int follow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.FOLLOW_PLAYER); }
    private static int stay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.STAY); }
    private static int come(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.COME); }
    private static int sit(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.SIT); }
    private static int stand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.STAND); }
    private static int guard(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.GUARD_PLAYER); }
    private static int locations(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.LIST_LOCATIONS); }
    private static int homeGo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.GO_HOME); }
    private static int homeSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.SET_HOME); }

    /**
     * Stores the player's place under the given name through the REMEMBER_LOCATION action. The
     * name is passed in the parameter map under the key "name".
     */
    private static int remember(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        // The parameter key must match the one the executor reads for this action. A mismatched
        // key would arrive as a missing parameter.
        String result = ActionExecutor.execute(player, buddy, new ActionRequest(BuddyAction.REMEMBER_LOCATION, Map.of("name", name)), AIBuddyMod.CONFIG);
        reply(ctx, AIBuddyMod.CONFIG.chatPrefix + ": " + result);
        return 1;
    }

    /**
     * Sends the companion to a remembered place by name. It uses the same "name" key as remember,
     * so a place saved with one command can be found by the other.
     */
    private static int goTo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        String result = ActionExecutor.execute(player, buddy, new ActionRequest(BuddyAction.NAVIGATE_LOCATION, Map.of("name", name)), AIBuddyMod.CONFIG);
        reply(ctx, AIBuddyMod.CONFIG.chatPrefix + ": " + result);
        return 1;
    }

    /**
     * The greedy argument passes the whole remaining text, for example "iron ore", as a single
     * "resource" value.
     */
    private static int find(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String resource = StringArgumentType.getString(ctx, "resource");
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        String result = ActionExecutor.execute(player, buddy, new ActionRequest(BuddyAction.FIND_RESOURCE, Map.of("resource", resource)), AIBuddyMod.CONFIG);
        reply(ctx, AIBuddyMod.CONFIG.chatPrefix + ": " + result);
        return 1;
    }

    /**
     * Called with "house" when /buddy build has no argument, or with the rest of the line
     * otherwise. The text is passed unchanged under the "structure" key.
     */
    private static int build(CommandContext<CommandSourceStack> ctx, String structure) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        // The structure text is passed unchecked; interpreting it, including names such as
        // "enchanting room", is left to the BUILD_PLAN action.
        String result = ActionExecutor.execute(player, buddy, new ActionRequest(BuddyAction.BUILD_PLAN, Map.of("structure", structure)), AIBuddyMod.CONFIG);
        reply(ctx, AIBuddyMod.CONFIG.chatPrefix + ": " + result);
        return 1;
    }

    /**
     * With no text, the goal command reports the current goal; with text it goes to setGoal.
     */
    private static int markers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.PLACE_MARKERS); }
    private static int reportGoal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.REPORT_GOAL); }
    /**
     * Sets the build goal from free text through SET_BUILD_GOAL.
     */
    private static int setGoal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String text = StringArgumentType.getString(ctx, "text");
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        // The command argument is named "text", but the action parameter key is "goal"; the
        // executor reads the latter.
        String result = ActionExecutor.execute(player, buddy, new ActionRequest(BuddyAction.SET_BUILD_GOAL, Map.of("goal", text)), AIBuddyMod.CONFIG);
        reply(ctx, AIBuddyMod.CONFIG.chatPrefix + ": " + result);
        return 1;
    }
    /**
     * Reports the player's last death through the executor like the other simple actions.
     */
    private static int lastDeath(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException { return runAction(ctx, BuddyAction.REPORT_LAST_DEATH); }

    /**
     * Deletes a remembered place directly from the companion's memory map, without going through
     * ActionExecutor, so it needs a companion nearby.
     */
    private static int forget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        ServerPlayer player = player(ctx);
        BuddyCompanion buddy = findCompanion(player);
        if (buddy == null) {
            reply(ctx, "You don't have a Buddy nearby.");
            return 0;
        }
        // Map.remove returns null when the key is absent, so removed is false for an unknown name.
        // The lookup uses the exact text typed.
        boolean removed = buddy.getMemory().locations.remove(name) != null;
        reply(ctx, removed ? AIBuddyMod.CONFIG.chatPrefix + ": Okay, I forgot \"" + name + "\"." : AIBuddyMod.CONFIG.chatPrefix + ": I didn't have a place called \"" + name + "\".");
        // Returns 0 when no entry was removed, so scripts can tell whether a place was forgotten.
        return removed ? 1 : 0;
    }

    /**
     * Routes free text to BuddyChatRouter. Replies go back through the callbacks passed in rather
     * than through this method's return value.
     */
    private static int chat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        MinecraftServer server = ctx.getSource().getServer();
        String message = StringArgumentType.getString(ctx, "message");
        // Copies the current config into a local so the router works with one config object, even
        // if a reload replaces AIBuddyMod.CONFIG while the chat is being handled.
        BuddyConfig config = AIBuddyMod.CONFIG;
        // The companion is passed as a supplier, so the nearby lookup runs only when and as often
        // as the router calls it. Success and failure text go to the command source through the
        // two consumers.
        BuddyChatRouter.handle(player, server, message, config, () -> findCompanion(player),
                text -> ctx.getSource().sendSuccess(() -> Component.literal(text), false),
                text -> ctx.getSource().sendFailure(Component.literal(text)));
        // Always returns 1, because any failure is reported through the failure consumer rather
        // than the command result.
        return 1;
    }
}
