/*
 * Turns a parsed ActionRequest into server-side behavior on the player's companion and returns a
 * chat-ready reply string. execute is the single entry point. It first answers when there is no
 * companion, then rejects actions the current form lacks (requiredCapability feeding
 * capabilityRejectionMessage), stands a sitting dog up, and finally dispatches on the action to
 * inline companion calls or private helpers. The helpers read and write the companion's memory
 * (home, named locations, last death, current resource target, build plan, goal), and that shared
 * state links commands: a find stores a resource target that a later guide uses, and a build plan
 * stores the size that marker placement reads. World scans use config radii around the player, and
 * many replies go through masterReply to pick phrasing by the owner-address preference.
 */
package com.valbetor.aibuddy.action;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.entity.BuddyBirdEntity;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.BuddyMode;
import com.valbetor.aibuddy.entity.CompanionForm;
import com.valbetor.aibuddy.entity.TransformationManager;
import com.valbetor.aibuddy.memory.BuildPlan;
import com.valbetor.aibuddy.memory.NamedLocation;
import com.valbetor.aibuddy.util.BuildPresets;
import com.valbetor.aibuddy.util.Compass;
import com.valbetor.aibuddy.util.ResourceCatalog;
import com.valbetor.aibuddy.util.ResourceLocator;
import com.valbetor.aibuddy.util.ResourceTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Executes {@link ActionRequest}s as server-side Buddy behavior through the {@link BuddyCompanion}
 * methods.
 */
public final class ActionExecutor {

    /**
     * Private constructor, so the class is never instantiated and is used only through its static
     * methods.
     */
    private ActionExecutor() {
    }

    /** Executes {@code request} and returns a human-readable status/description of the result. */
    public static String execute(ServerPlayer player, BuddyCompanion buddy, ActionRequest request, BuddyConfig config) {
        // The main switch below has no default branch, so as a switch expression over an enum it
        // must name every BuddyAction constant; adding a constant without a case here will not
        // compile.
        BuddyAction action = request.action();

        // No Buddy present: explain how to get one.
        if (buddy == null) {
            // With no companion there is no form to check, so the capability gate is skipped
            // entirely; only REPORT_STATUS gets its own text and every other action gets the
            // bonding hint.
            return switch (action) {
                case REPORT_STATUS -> "You don't have a Buddy yet. Keep an eye out for a friendly stray dog out in the world - feed or pet it a few times and it'll decide to stick with you.";
                default -> "I don't have a Buddy nearby for that yet! Bonded Buddies start as friendly strays out in the world - find one and feed or pet it a few times to bond.";
            };
        }

        // Form-based capability check: refuse actions the current form can't do and say why.
        CompanionForm.Capability required = requiredCapability(action);
        // A null capability means the action is never form-gated. The gate runs before the sit
        // release below, so a rejected order leaves a sitting dog sitting.
        if (required != null && !buddy.getForm().supports(required)) {
            return capabilityRejectionMessage(buddy, required);
        }

        // Any order other than SIT makes a sitting dog stand up first.
        if (buddy instanceof BuddyDogEntity dog && action != BuddyAction.SIT && dog.isOrderedToSit()) {
            // SIT is excluded so a sit order doesn't stand the dog up and sit it again; STAND also
            // passes through here, so its own requestSit(false) repeats this release.
            dog.requestSit(false);
        }

        // Each case either acts on the companion directly and yields a reply, or delegates to a
        // helper that both acts and builds the reply.
        return switch (action) {
            case REPORT_STATUS -> reportStatus(player, buddy, config);

            case FOLLOW_PLAYER -> {
                // Following overrides any other order, including sitting or digging.
                buddy.stopGuide();
                if (buddy instanceof BuddyDogEntity dog) {
                    dog.cancelDigging(false);
                    dog.requestSit(false);
                }
                // Stay is cleared before the mode switch so a held stay order doesn't keep the
                // companion in place after it is set to FOLLOW.
                buddy.requestStay(false);
                buddy.setMode(BuddyMode.FOLLOW);
                buddy.wagTail();
                yield "Right behind you!";
            }

            case FREE_ROAM -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    // Non-dog forms that pass the FOLLOW capability check get only a reply here;
                    // nothing about their state changes.
                    dog.requestFreeRoam();
                    yield "Okay! I'm gonna go play.";
                } else {
                    yield "I can really go play on my own in dog form.";
                }
            }

            case STAY -> {
                // An active guide is stopped first so the companion doesn't keep leading the
                // player after being told to wait.
                buddy.stopGuide();
                buddy.requestStay(true);
                yield masterReply(buddy, "Got it, Master. I'll wait here.", "Got it. I'll wait here.");
            }

            case GUARD_PLAYER -> {
                // This config check runs after the capability gate, so a form without GUARD gets
                // the form message even when guard mode is off in the config.
                if (!config.guardEnabled) {
                    yield "Guard mode is turned off in the config right now.";
                }
                buddy.stopGuide();
                buddy.requestGuard(true);
                yield masterReply(buddy, "I've got you, Master.", "I've got you.");
            }

            case COME -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    // Unlike STOP, the result of cancelDigging is ignored here; the come request
                    // is issued whether or not a dig was running.
                    dog.cancelDigging(false);
                }
                buddy.requestCome();
                buddy.wagTail();
                yield masterReply(buddy, "Coming, Master!", "Coming!");
            }

            case SIT -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    // The SIT capability gate usually keeps non-dog forms out; the else branch
                    // covers any non-dog form whose supports(SIT) still returns true.
                    dog.requestSit(true);
                    yield masterReply(buddy, "Okay, Master. *sits*", "Okay. *sits*");
                } else {
                    yield "I can only sit in my dog form.";
                }
            }

            case STAND -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    dog.requestSit(false);
                    yield masterReply(buddy, "Up I go, Master. *stands up*", "Up I go. *stands up*");
                } else {
                    yield "I'm already standing - sitting is only a dog-form thing.";
                }
            }

            case STOP -> {
                // If the Buddy is actively digging, stop that and nothing else - keep its ordered
                // state intact and don't reach into the guide/navigation system below.
                if (buddy instanceof BuddyDogEntity dog && dog.cancelDigging(true)) {
                    yield masterReply(buddy, "Okay, Master - I'll leave it.", "Okay - I'll leave it.");
                }
                // With no dig to cancel, both the guide and the entity's current path are halted;
                // mode and stay orders stay as they were.
                buddy.stopGuide();
                buddy.asEntity().getNavigation().stop();
                yield masterReply(buddy, "Got it, Master.", "Got it.");
            }

            case DIG -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    // The inner switch covers every requestDig outcome, so a new outcome constant
                    // needs a reply here before this compiles.
                    yield switch (dog.requestDig(player)) {
                        case STARTED -> masterReply(buddy, "Wait... I smell something, Master.", "Wait... I smell something.");
                        case DISABLED -> "Scent digging is turned off in Buddy Settings.";
                        case NOT_OWNER -> "Only my owner can ask me to dig.";
                        case NO_SAFE_GROUND -> "I can't find a safe patch of soft ground to dig here.";
                        case BUSY -> "My paws are busy right now.";
                        case COOLDOWN -> masterReply(buddy, "Give my paws a little rest, Master.", "Give my paws a little rest.");
                    };
                } else {
                    yield "I need my dog paws for that.";
                }
            }

            case LOOK_AT -> {
                // No capability is required for LOOK_AT or WAG_TAIL, so every form reaches these.
                buddy.lookAtEntityNow(player);
                yield "Looking at you!";
            }

            case WAG_TAIL -> {
                buddy.wagTail();
                yield "*wags tail*";
            }

            case BARK -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    // BARK, JUMP and ROLL_OVER are gated on the SIT capability, so normally only
                    // forms that can sit reach these trick calls.
                    dog.requestBarkTrick();
                    yield "Woof!";
                }
                yield "I need my dog voice for that.";
            }

            case JUMP -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    // requestJumpTrick returns false when the trick can't start; the reply then
                    // asks the player to wait a moment.
                    boolean jumped = dog.requestJumpTrick();
                    yield jumped ? "*jumps*" : "Give me a second to get my paws on the ground.";
                }
                yield "I can do that trick in dog form.";
            }

            case ROLL_OVER -> {
                if (buddy instanceof BuddyDogEntity dog) {
                    dog.requestRollOverTrick();
                    yield "*rolls over*";
                }
                yield "I can do that trick in dog form.";
            }

            case SET_HOME -> {
                // Home is the player's exact position and dimension, not the companion's, and any
                // earlier home is replaced.
                buddy.getMemory().home = locationOf(player);
                buddy.wagTail();
                yield "Got it - I'll remember this as home.";
            }

            // GO_HOME only describes direction and distance; actually leading the player home goes
            // through GUIDE with the target "home".
            case GO_HOME -> describeSavedLocation(player, buddy.getMemory().home, "home");

            case REMEMBER_LOCATION -> {
                String name = request.param("name");
                // Null and blank names are refused before memory is touched; the name is trimmed
                // both when stored and when echoed back.
                if (name == null || name.isBlank()) {
                    yield "What should I call this place?";
                }
                buddy.getMemory().rememberLocation(name.trim(), locationOf(player));
                buddy.wagTail();
                buddy.spawnSuccessParticles();
                yield "Remembered this place as \"" + name.trim() + "\".";
            }

            case LIST_LOCATIONS -> {
                // Names are joined with ", " in whatever order the stored map iterates its keys.
                Map<String, NamedLocation> locations = buddy.getMemory().locations;
                yield locations.isEmpty()
                        ? "I don't have any named locations remembered yet."
                        : "I remember: " + String.join(", ", locations.keySet());
            }

            case NAVIGATE_LOCATION -> {
                String name = request.param("name");
                // The lookup uses the name as given, while the reply label is trimmed; a missing
                // name produces a reply with empty quotes.
                NamedLocation loc = name == null ? null : buddy.getMemory().findLocation(name);
                yield loc == null
                        ? "I don't remember a place called \"" + (name == null ? "" : name) + "\"."
                        : describeSavedLocation(player, loc, name.trim());
            }

            case SCAN_HOSTILE_MOBS -> scanHostileMobs(player, config);

            case SCAN_ENTITY -> scanNotableEntities(player, config);

            case SCAN_BLOCK -> scanBlockUnderfoot(player);

            case REPORT_INVENTORY -> reportInventory(player);

            case FIND_SAFE_POSITION -> {
                // The search is centred on the player's block within scanRadius, and the reply
                // direction is measured from the player's exact position to the found block.
                BlockPos safe = buddy.findSafePosition(player.blockPosition(), config.scanRadius);
                yield safe == null
                        ? "I couldn't find a clearly safe spot nearby."
                        : "Safe spot: " + Compass.describe(player.getX(), player.getY(), player.getZ(), safe.getX(), safe.getY(), safe.getZ());
            }

            case FIND_RESOURCE -> findResource(player, buddy, config, request);

            case GUIDE_TO_RESOURCE -> guideToResource(player, buddy);

            case GUIDE -> guide(player, buddy, request, config);

            case REPORT_LAST_DEATH -> reportLastDeath(player, buddy);

            case BUILD_PLAN -> buildPlan(player, buddy, request.param("structure"));

            case SET_BUILD_GOAL -> setBuildGoal(buddy, request.param("goal"));

            case REPORT_GOAL -> reportGoal(buddy);

            case PLACE_MARKERS -> placeMarkers(player, buddy, config);

            case TRANSFORM_DOG -> transform(player, buddy, CompanionForm.DOG, config);

            case TRANSFORM_HORSE -> transform(player, buddy, CompanionForm.HORSE, config);

            case TRANSFORM_BIRD -> transform(player, buddy, CompanionForm.BIRD, config);

            // When requestTakeOff fails, a companion carrying a rider gets the press-space hint;
            // otherwise the failure is reported as already being airborne.
            case TAKE_OFF -> buddy instanceof BuddyBirdEntity bird
                    ? (bird.requestTakeOff() ? "*spreads wings and lifts off*"
                        : bird.asEntity().isVehicle() ? "Press space and I'll take off while you're riding!" : "I'm already in the air.")
                    : "I need to become my bird form first.";

            // requestLand returning false is reported as having no safe landing spot.
            case LAND -> buddy instanceof BuddyBirdEntity bird
                    ? (bird.requestLand() ? "Coming down." : "I don't see a safe place to land right now.")
                    : "I need to become my bird form first.";

            // There's no flight-plan implementation behind these yet - be honest about it rather
            // than silently doing the wrong thing or nothing at all.
            case FLY_TO, CIRCLE, GLIDE ->
                    "I can take off and land, but I can't fly to a specific place on my own yet.";
        };
    }

    /**
     * Which {@link CompanionForm.Capability} (if any) {@code action} requires. {@code null} means
     * no capability restriction applies.
     */
    private static CompanionForm.Capability requiredCapability(BuddyAction action) {
        // Actions left out here (status, look, wag, home, locations, entity and block scans,
        // inventory, safe spot, transforms, last death) fall to null and are never form-gated.
        // FREE_ROAM shares FOLLOW and the three tricks share SIT, so adding or removing a
        // capability from a form changes several commands at once.
        return switch (action) {
            case FOLLOW_PLAYER, FREE_ROAM -> CompanionForm.Capability.FOLLOW;
            case STAY -> CompanionForm.Capability.STAY;
            case GUARD_PLAYER -> CompanionForm.Capability.GUARD;
            case COME -> CompanionForm.Capability.COME;
            case SIT, STAND, BARK, JUMP, ROLL_OVER -> CompanionForm.Capability.SIT;
            case DIG -> CompanionForm.Capability.DIG;
            case SCAN_HOSTILE_MOBS -> CompanionForm.Capability.DANGER_SCAN;
            case FIND_RESOURCE -> CompanionForm.Capability.RESOURCE_SCAN;
            case GUIDE_TO_RESOURCE -> CompanionForm.Capability.GUIDE;
            case GUIDE -> CompanionForm.Capability.GUIDE;
            case BUILD_PLAN, SET_BUILD_GOAL, REPORT_GOAL, PLACE_MARKERS -> CompanionForm.Capability.BUILD_HELP;
            case TAKE_OFF -> CompanionForm.Capability.TAKE_OFF;
            case LAND -> CompanionForm.Capability.LAND;
            case FLY_TO -> CompanionForm.Capability.FLY_TO;
            case CIRCLE -> CompanionForm.Capability.CIRCLE;
            case GLIDE -> CompanionForm.Capability.GLIDE;
            default -> null;
        };
    }

    private static String capabilityRejectionMessage(BuddyCompanion buddy, CompanionForm.Capability capability) {
        // The message depends only on the missing capability; for flight capabilities, a companion
        // already in bird form gets the not-yet-implemented text instead of the transform hint.
        return switch (capability) {
            case SIT, DIG -> "I can only do that in my dog form.";
            case GUARD -> "My " + buddy.getForm().displayName().toLowerCase() + " form can't guard right now.";
            case TAKE_OFF, LAND, FLY_TO, CIRCLE, GLIDE ->
                    buddy.getForm() == CompanionForm.BIRD
                            ? "I can take off and land, but flying to a specific place on my own isn't implemented yet."
                            : "I need to become my bird form first.";
            default -> "My " + buddy.getForm().displayName().toLowerCase() + " form can't do that right now.";
        };
    }

    private static String transform(ServerPlayer player, BuddyCompanion buddy, CompanionForm targetForm, BuddyConfig config) {
        // Stop any dig in progress before transforming.
        if (buddy instanceof BuddyDogEntity dog) {
            // Any dig is cancelled before the form changes; the switch on the outcome must cover
            // every TransformationManager result.
            dog.cancelDigging(false);
        }
        TransformationManager.Outcome outcome = TransformationManager.transform(player, buddy.asEntity(), targetForm, config);
        return switch (outcome.result()) {
            case SUCCESS -> masterReply(buddy, "*starts transforming* Okay, Master - watch this!", "*starts transforming* Okay - watch this!");
            case ALREADY_THAT_FORM -> "I'm already a " + targetForm.displayName().toLowerCase() + "!";
            case NOT_OWNER -> "Only my owner can ask me to transform.";
            case NO_BUDDY -> "I don't have a Buddy nearby to transform.";
            case MUST_DISMOUNT -> "Hop off first.";
            case ON_COOLDOWN -> "I just transformed - give me a few seconds.";
            case NO_ROOM -> "I don't have enough room to transform here.";
        };
    }

    private static String masterReply(BuddyCompanion buddy, String masterVersion, String normalVersion) {
        // The owner-address flag on the companion's identity picks between the two phrasings, with
        // no other state involved.
        return buddy.getIdentity().addressOwnerAsMaster ? masterVersion : normalVersion;
    }

    private static NamedLocation locationOf(ServerPlayer player) {
        // Coordinates are stored as the player's exact doubles, not block-aligned; guide floors
        // them later.
        return new NamedLocation(dimensionKey(player), player.getX(), player.getY(), player.getZ());
    }

    private static String dimensionKey(ServerPlayer player) {
        // Produces the full dimension identifier, for example "minecraft:the_nether", which
        // friendlyDimensionName matches against and which saved locations store.
        return player.level().dimension().identifier().toString();
    }

    private static String friendlyDimensionName(String dimensionKey) {
        // A null key reads "somewhere else"; any dimension not in the three vanilla names is shown
        // as its raw identifier.
        if (dimensionKey == null) {
            return "somewhere else";
        }
        return switch (dimensionKey) {
            case "minecraft:overworld" -> "the Overworld";
            case "minecraft:the_nether" -> "the Nether";
            case "minecraft:the_end" -> "the End";
            default -> dimensionKey;
        };
    }

    /** Says where a saved location is relative to the player, or that it's in a different dimension. */
    private static String describeSavedLocation(ServerPlayer player, NamedLocation loc, String label) {
        // The null check comes first. The dimension test calls equals on the player's key, so a
        // saved location with a null dimension counts as a mismatch and is reported as "somewhere
        // else" rather than failing.
        if (loc == null) {
            return "I don't have a \"" + label + "\" location saved yet.";
        }
        if (!dimensionKey(player).equals(loc.dimension)) {
            return "\"" + label + "\" is in " + friendlyDimensionName(loc.dimension) + " - I can't guide you there yet.";
        }
        return label + " is " + Compass.describe(player.getX(), player.getY(), player.getZ(), loc.x, loc.y, loc.z) + ".";
    }

    /** Resolves a guide target word (home/death/named location) to coordinates and starts a guide. */
    private static String guide(ServerPlayer player, BuddyCompanion buddy, ActionRequest request, BuddyConfig config) {
        // The target is a fixed word; anything other than "home", "death" or "location" reaches
        // the default branch with no location and the label "that".
        String target = request.param("target");
        if (target == null) {
            return "Where should I guide you?";
        }
        NamedLocation loc;
        String label;
        switch (target) {
            case "home" -> {
                loc = buddy.getMemory().home;
                label = "home";
            }
            case "death" -> {
                loc = buddy.getMemory().lastDeathLocation;
                label = "your last death";
            }
            case "location" -> {
                String name = request.param("name");
                loc = name == null ? null : buddy.getMemory().findLocation(name);
                label = name == null ? "that place" : name;
            }
            default -> {
                loc = null;
                label = "that";
            }
        }
        // The requested "location" may actually be a resource word ("iron", "diamond"...) - find
        // and guide to that resource instead of failing.
        if (loc == null && "location".equals(target)) {
            String name = request.param("name");
            if (name != null && ResourceCatalog.lookup(name) != null) {
                return findAndGuideToResource(player, buddy, config, name);
            }
        }
        if (loc == null) {
            return "I don't have " + (target.equals("home") ? "a home" : label) + " saved yet.";
        }
        String here = dimensionKey(player);
        // The dimension check comes before any path request, so a location in another dimension
        // never reaches requestGuide.
        if (!here.equals(loc.dimension)) {
            return "\"" + label + "\" is in " + friendlyDimensionName(loc.dimension)
                    + " - we need to go through a portal first, I can't guide you there directly.";
        }
        // Stored coordinates are where the player stood, so they are floored to that block. For
        // example, 10.5 becomes 10 and -10.5 becomes -11.
        BlockPos destination = new BlockPos((int) Math.floor(loc.x), (int) Math.floor(loc.y), (int) Math.floor(loc.z));
        // requestGuide returns false when no guide could be started toward the floored block.
        boolean started = buddy.requestGuide(here, destination);
        if (!started) {
            return "I can't quite get there from here.";
        }
        return "Follow me!";
    }

    private static String reportLastDeath(ServerPlayer player, BuddyCompanion buddy) {
        // The last death is read from the companion's memory, so a death recorded there is
        // reported regardless of when it happened.
        NamedLocation death = buddy.getMemory().lastDeathLocation;
        if (death == null) {
            return "I don't remember you dying since I've known you - lucky!";
        }
        if (!dimensionKey(player).equals(death.dimension)) {
            return "Your last death was in " + friendlyDimensionName(death.dimension)
                    + ". We need to go through a portal first.";
        }
        return "You died " + Compass.describe(player.getX(), player.getY(), player.getZ(), death.x, death.y, death.z) + ".";
    }

    private static String findResource(ServerPlayer player, BuddyCompanion buddy, BuddyConfig config, ActionRequest request) {
        // mode may be "closer" or "more"; any other value, or none, leaves the search
        // unrestricted.
        String mode = request.param("mode");
        String rawResource = request.param("resource");
        // The current target is read once and used both as the fallback resource kind and as the
        // spot to exclude.
        ResourceTarget current = buddy.getMemory().currentResourceTarget;

        // With no resource named, fall back to the kind of the current target.
        String resource = rawResource == null || rawResource.isBlank()
                ? (current != null ? current.resource() : null) : rawResource.trim().toLowerCase();
        // The resource word is trimmed and lowercased when given, so "Iron " and "iron" look up
        // the same catalog entry.
        if (resource == null) {
            return "What should I look for?";
        }

        // "food" is handled before the catalog lookup, so it skips the scanning-permission check
        // and uses resourceScanRadius rather than resourceLocatorRadius.
        if (resource.equals("food")) {
            return findFood(player, config);
        }

        ResourceCatalog.Entry entry = ResourceCatalog.lookup(resource);
        if (entry == null) {
            return "I don't know how to look for \"" + resource + "\" - try coal, iron, copper, gold, redstone, lapis, diamond, emerald, quartz, ancient debris, wood, water, or food.";
        }
        // The permission check follows the catalog lookup, so an unknown word gets the "don't
        // know" reply even when scanning is disabled.
        if (!ResourceLocator.isScanningAllowed(player, config)) {
            return "Resource scanning isn't enabled on this server.";
        }

        Set<BlockPos> exclude = new HashSet<>();
        BlockPos searchOrigin = null;
        // "closer" excludes the last ore but searches from the default origin; "more" also moves
        // the search origin to that ore. For example, with a stored target at ore A, "more" looks
        // around A for anything but A itself.
        if (current != null && ("closer".equals(mode) || "more".equals(mode))) {
            exclude.add(current.orePosition());
            if ("more".equals(mode)) {
                searchOrigin = current.orePosition();
            }
        }

        ResourceTarget target = ResourceLocator.locate(player, buddy.getForm(), entry, config.resourceLocatorRadius, exclude, searchOrigin);
        if (target == null) {
            // The caveat appears only when an earlier find was excluded from the search.
            String caveat = exclude.isEmpty() ? "" : " (other than what I already found)";
            return "I couldn't find any " + entry.label() + " within " + config.resourceLocatorRadius + " blocks" + caveat + ".";
        }

        // The new target replaces the old one and the arrival flag is reset so reaching it gets
        // announced again.
        buddy.getMemory().currentResourceTarget = target;
        buddy.getMemory().resourceArrivalAnnounced = false;
        return describeResourceTarget(target);
    }

    private static String findFood(ServerPlayer player, BuddyConfig config) {
        // Only living Animal entities inside the player's box grown by resourceScanRadius on every
        // side count as food sources.
        List<Animal> animals = player.level().getEntitiesOfClass(
                Animal.class, player.getBoundingBox().inflate(config.resourceScanRadius), LivingEntity::isAlive);
        if (animals.isEmpty()) {
            // Food level is shown out of 20, the player's full hunger bar.
            return "I don't see any animals nearby to hunt, and your food is at " + player.getFoodData().getFoodLevel() + "/20.";
        }
        // nearest needs a non-empty list, which the empty check above guarantees.
        Animal nearest = nearest(player, animals);
        return "There's a " + nearest.getType().getDescription().getString() + " "
                + Compass.describe(player.getX(), player.getY(), player.getZ(), nearest.getX(), nearest.getY(), nearest.getZ()) + ".";
    }

    private static String guideToResource(ServerPlayer player, BuddyCompanion buddy) {
        // Uses the target stored by an earlier find without scanning again.
        ResourceTarget target = buddy.getMemory().currentResourceTarget;
        if (target == null) {
            return "I haven't found anything to show you yet - ask me to find something first!";
        }
        return guideToResourceTarget(player, buddy, target);
    }

    private static String findAndGuideToResource(ServerPlayer player, BuddyCompanion buddy, BuddyConfig config, String resourceWord) {
        // Unlike findResource, this path never excludes blocks and always searches from the
        // default origin; it stores the target, then joins the description with the guide reply.
        ResourceCatalog.Entry entry = ResourceCatalog.lookup(resourceWord);
        if (entry == null) {
            return "I don't know how to look for \"" + resourceWord + "\".";
        }
        if (!ResourceLocator.isScanningAllowed(player, config)) {
            return "Resource scanning isn't enabled on this server.";
        }
        ResourceTarget target = ResourceLocator.locate(player, buddy.getForm(), entry, config.resourceLocatorRadius, Set.of(), null);
        if (target == null) {
            return "I couldn't find any " + entry.label() + " within " + config.resourceLocatorRadius + " blocks.";
        }
        buddy.getMemory().currentResourceTarget = target;
        buddy.getMemory().resourceArrivalAnnounced = false;
        return describeResourceTarget(target) + " " + guideToResourceTarget(player, buddy, target);
    }

    /** Starts the guide system toward {@code target}'s approach position. */
    private static String guideToResourceTarget(ServerPlayer player, BuddyCompanion buddy, ResourceTarget target) {
        // Targets found in another dimension are described but never guided to.
        if (!dimensionKey(player).equals(target.dimensionKey())) {
            return "That was in " + friendlyDimensionName(target.dimensionKey()) + " - I can't guide you there from here.";
        }
        BlockPos ore = target.orePosition();
        // With no approach position the raw ore coordinates are given instead and no guide starts.
        if (target.approachPosition() == null) {
            return "I don't have a safe way to reach the " + target.resource() + " - it's at X: " + ore.getX()
                    + ", Y: " + ore.getY() + ", Z: " + ore.getZ() + ".";
        }
        // The arrival flag is reset before guiding so the arrival message can fire for this trip.
        buddy.getMemory().resourceArrivalAnnounced = false;
        boolean started = buddy.requestGuide(dimensionKey(player), target.approachPosition());
        if (!started) {
            return "I can't quite get there from here.";
        }
        // The marker is placed only after the guide actually started, at the approach position
        // rather than the ore itself.
        ResourceLocator.spawnMarker(player, buddy.asEntity().level(), target.approachPosition());
        return "Follow me - I'll show you!";
    }

    private static String describeResourceTarget(ResourceTarget target) {
        BlockPos ore = target.orePosition();
        StringBuilder sb = new StringBuilder();
        sb.append("I found ").append(target.resource())
                .append(" at X: ").append(ore.getX())
                .append(", Y: ").append(ore.getY())
                .append(", Z: ").append(ore.getZ()).append(". ");
        // Distance is rounded to a whole number, so 12.6 reads as 13.
        sb.append("It's ").append(Math.round(target.distance())).append(" blocks away");
        // The breakdown is empty when every axis offset rounds to zero, and then the dash is left
        // out.
        String breakdown = directionalBreakdown(target);
        if (!breakdown.isEmpty()) {
            sb.append(" - ").append(breakdown);
        }
        sb.append(".");
        // The cluster count is mentioned only when more than one connected block was found.
        if (target.clusterSize() > 1) {
            sb.append(" There are ").append(target.clusterSize()).append(" connected ").append(target.resource()).append(" blocks.");
        }
        if (!target.reachable()) {
            sb.append(" I don't see a safe way to reach it right now.");
        }
        return sb.toString();
    }

    /** "6 east, 12 down" style breakdown from the player to {@code target}. */
    private static String directionalBreakdown(ResourceTarget target) {
        List<String> parts = new ArrayList<>();
        // Positive x is east, positive y up and positive z south. For dx -5.6, dy 0.3, dz 12.4 the
        // result is "6 west, 12 south"; dy rounds to 0 and is left out.
        long eastWest = Math.round(Math.abs(target.dx()));
        if (eastWest > 0) {
            parts.add(eastWest + " " + (target.dx() > 0 ? "east" : "west"));
        }
        long upDown = Math.round(Math.abs(target.dy()));
        if (upDown > 0) {
            parts.add(upDown + " " + (target.dy() > 0 ? "up" : "down"));
        }
        long northSouth = Math.round(Math.abs(target.dz()));
        if (northSouth > 0) {
            parts.add(northSouth + " " + (target.dz() > 0 ? "south" : "north"));
        }
        return String.join(", ", parts);
    }

    /**
     * Picks a preset {@link BuildPlan} for the requested structure, stores it on the Buddy, and
     * lists the materials along with what the player is still short of.
     */
    private static String buildPlan(ServerPlayer player, BuddyCompanion buddy, String structureRequest) {
        // A null request becomes an empty string for the preset lookup, and the chosen plan
        // replaces any earlier one before the text is built, so PLACE_MARKERS uses it even if the
        // player only asked for the list.
        BuildPlan plan = BuildPresets.forRequest(structureRequest == null ? "" : structureRequest);
        buddy.getMemory().currentBuildPlan = plan;

        StringBuilder sb = new StringBuilder();
        sb.append("BUILD PLAN\n");
        sb.append("Name: ").append(plan.name).append('\n');
        sb.append("Width: ").append(plan.width).append(" | Length: ").append(plan.length)
                .append(" | Height: ").append(plan.height).append('\n');
        sb.append("Materials:\n");
        List<String> shortages = new ArrayList<>();
        // Materials are listed in the iteration order of the plan's map.
        for (Map.Entry<String, Integer> entry : plan.materials.entrySet()) {
            String key = entry.getKey();
            int needed = entry.getValue();
            sb.append("  ").append(BuildPresets.displayName(key)).append(": ").append(needed).append('\n');
            // Keys that don't resolve to an item are still listed but are never counted as a
            // shortage.
            Item item = BuildPresets.resolveItem(key);
            if (item != null) {
                int have = countInInventory(player, item);
                // The shortage is the difference; needing 64 with 20 on hand adds "44" followed by
                // the material's display name.
                if (have < needed) {
                    shortages.add((needed - have) + " " + BuildPresets.displayName(key));
                }
            }
        }
        if (shortages.isEmpty()) {
            sb.append("You have enough of everything for this one!");
        } else {
            sb.append("You're short: ").append(String.join(", ", shortages)).append('.');
        }
        return sb.toString();
    }

    private static int countInInventory(ServerPlayer player, Item item) {
        // Sums stack counts over every slot index the inventory reports.
        int total = 0;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Items match by identity, so stacks of the same item with different names or data all
            // count.
            if (stack.getItem() == item) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static String setBuildGoal(BuddyCompanion buddy, String goal) {
        // A null or blank goal is refused and the stored goal stays unchanged.
        if (goal == null || goal.isBlank()) {
            return "What are we working on?";
        }
        // The goal is stored trimmed and echoed after "we're", so it reads as a phrase such as
        // "building a house".
        buddy.getMemory().currentGoal = goal.trim();
        buddy.wagTail();
        return "Got it - I'll remember we're " + goal.trim() + ".";
    }

    private static String reportGoal(BuddyCompanion buddy) {
        String goal = buddy.getMemory().currentGoal;
        // Both a missing and a blank stored goal count as no project.
        if (goal == null || goal.isBlank()) {
            return "We haven't started a project together yet - tell me what we're building!";
        }
        return "We're " + goal + ".";
    }

    /** How long build corner markers stay visible (600 ticks, about 30 seconds). */
    private static final int MARKER_LIFETIME_TICKS = 600;

    /**
     * Places temporary corner indicators around the player using the most recent build plan's
     * width/length, centered roughly on the player's current position. Expires after
     * {@link #MARKER_LIFETIME_TICKS}.
     */
    private static String placeMarkers(ServerPlayer player, BuddyCompanion buddy, BuddyConfig config) {
        // The config switch is checked before the plan, so with markers disabled the missing-plan
        // message never appears.
        if (!config.navigationMarkersEnabled) {
            return "Build markers are turned off in the config right now.";
        }
        BuildPlan plan = buddy.getMemory().currentBuildPlan;
        if (plan == null) {
            return "I don't have a build plan yet - ask me to help you build something first!";
        }
        // Corners are laid out at the height of the player's feet block.
        BlockPos base = player.blockPosition();
        // Integer division puts the extra block on the positive side. For a width of 5, halfW is
        // 2, so the corners sit at -2 and +2. For a width of 4 they sit at -2 and +1. Either way
        // the corners mark the first and last of width blocks.
        int halfW = plan.width / 2;
        int halfL = plan.length / 2;
        // For width 5 and length 3, halfW is 2 and halfL is 1, so the x offsets are -2 and +2 and
        // the z offsets are -1 and +1. A width of 1 puts both x offsets at 0.
        List<BlockPos> corners = List.of(
                base.offset(-halfW, 0, -halfL),
                base.offset(plan.width - halfW - 1, 0, -halfL),
                base.offset(-halfW, 0, plan.length - halfL - 1),
                base.offset(plan.width - halfW - 1, 0, plan.length - halfL - 1)
        );
        // The companion receives the four corners and the lifetime together.
        buddy.showBuildMarkers(corners, MARKER_LIFETIME_TICKS);
        return "Let's start here! I've marked the four corners - they'll fade in about 30 seconds.";
    }

    private static String scanHostileMobs(ServerPlayer player, BuddyConfig config) {
        // The search area is the player's box grown by scanRadius on every side, a box rather than
        // a sphere, so the reach is measured per axis.
        AABB box = player.getBoundingBox().inflate(config.scanRadius);
        List<Monster> mobs = player.level().getEntitiesOfClass(Monster.class, box, LivingEntity::isAlive);
        if (mobs.isEmpty()) {
            return "No hostile mobs within " + config.scanRadius + " blocks. Looks safe!";
        }
        // Group by entity type name so "3x Zombie, 1x Creeper" instead of one line per mob.
        Map<String, Integer> counts = new LinkedHashMap<>();
        // The LinkedHashMap keeps types in the order they are first met in the entity list, and
        // each mob adds 1 to its type's count.
        for (Monster mob : mobs) {
            String name = mob.getType().getDescription().getString();
            counts.merge(name, 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder("Watch out - nearby: ");
        // The first flag puts ", " before every entry except the first.
        boolean first = true;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(entry.getValue()).append("x ").append(entry.getKey());
        }
        return sb.toString();
    }

    private static String scanNotableEntities(ServerPlayer player, BuddyConfig config) {
        // Everything living that isn't a Monster and isn't the asking player counts, which
        // includes other players.
        AABB box = player.getBoundingBox().inflate(config.scanRadius);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive() && !(e instanceof Monster) && e != player
        );
        if (entities.isEmpty()) {
            return "I don't see any other creatures nearby.";
        }
        // Grouped the same way as the hostile scan: one count per type name, in first-seen order.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (LivingEntity entity : entities) {
            String name = entity.getType().getDescription().getString();
            counts.merge(name, 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder("Nearby: ");
        boolean first = true;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(entry.getValue()).append("x ").append(entry.getKey());
        }
        return sb.toString();
    }

    private static String scanBlockUnderfoot(ServerPlayer player) {
        // blockPosition() is the player's block, feet height; look one block below.
        BlockPos pos = player.blockPosition().below();
        // The block is reported by its registry id, such as "minecraft:grass_block", not by a
        // display name.
        BlockState state = player.level().getBlockState(pos);
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return "You're standing on " + id + ".";
    }

    private static String reportInventory(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // Stacks are grouped by hover name, so renamed items list separately and items sharing a
        // display name merge.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                String name = stack.getHoverName().getString();
                counts.merge(name, stack.getCount(), Integer::sum);
            }
        }
        if (counts.isEmpty()) {
            return "Your inventory is empty!";
        }
        StringBuilder sb = new StringBuilder("You have: ");
        boolean first = true;
        int shown = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // At most eight distinct names are shown; "and more..." is appended only when a ninth
            // exists, so exactly eight names end with no suffix.
            if (shown >= 8) {
                sb.append(", and more...");
                break;
            }
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(entry.getValue()).append("x ").append(entry.getKey());
            shown++;
        }
        return sb.toString();
    }

    private static String reportStatus(ServerPlayer player, BuddyCompanion buddy, BuddyConfig config) {
        // Distance is the square root of the squared distance between companion and player.
        double distance = Math.sqrt(buddy.asEntity().distanceToSqr(player));
        String home = buddy.getMemory().home != null ? "set" : "not set";
        // The AI part has three states: disabled, enabled with the masked key status, or enabled
        // with no key set.
        String ai = !config.enabled
                ? "disabled"
                : (config.isConfigured() ? "enabled, key " + config.maskedKeyStatus() : "enabled, but no API key set");
        // Health is printed with no decimals and distance with one, for example "Health: 20/20 |
        // Distance to you: 3.4 blocks".
        return String.format(
                "Form: %s | Mode: %s | Health: %.0f/%.0f | Distance to you: %.1f blocks | Home: %s | AI: %s",
                buddy.getForm().displayName(),
                buddy.getMode(),
                buddy.asEntity().getHealth(),
                buddy.asEntity().getMaxHealth(),
                distance,
                home,
                ai
        );
    }

    private static <T extends LivingEntity> T nearest(ServerPlayer player, List<T> entities) {
        // Callers must pass a non-empty list, since get(0) on an empty one throws. The strict
        // comparison keeps the earlier entity when two are equally close.
        T best = entities.get(0);
        double bestDistSq = player.distanceToSqr(best);
        for (T candidate : entities) {
            double distSq = player.distanceToSqr(candidate);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }
        return best;
    }
}
