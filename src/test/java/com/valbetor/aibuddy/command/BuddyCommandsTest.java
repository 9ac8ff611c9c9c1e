/*
 * Drives /buddy commands through a test host and checks both the reply the player is told and the
 * world, entity or config state each command changes. Most tests start a host for a named player
 * and summon a dog through start. They then issue console lines with run or told, and inspect the
 * companion that AIBuddyMod.findBuddyFor locates. sentToClient wraps the shared
 * ServerPlayNetworking client receivers to record payloads, and stop restores them after each
 * test. Tests that alter the shared AIBuddyMod.CONFIG put the old values back in finally blocks so
 * later tests see the original config.
 */
package com.valbetor.aibuddy.command;

import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.GroqClient;
import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.entity.*;
import com.valbetor.aibuddy.family.BuddyFamilyManager;
import com.valbetor.aibuddy.network.BuddySettingsSnapshotPayload;
import com.valbetor.aibuddy.network.BuddyTransformPayload;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J1 to J14: each /buddy command typed at the host console, its reply and what it changed. */
class BuddyCommandsTest {
    /**
     * Every test assigns this, directly or through start, because stop calls host.stop()
     * unconditionally after each test.
     */
    private Host host;
    /**
     * The receiver each recorded payload type had before sentToClient wrapped it, or null if it
     * had none, so stop can put it back or remove the wrapper.
     */
    private final Map<CustomPacketPayload.Type<?>, BiConsumer<ServerPlayer, CustomPacketPayload>> clients = new HashMap<>();

    /**
     * Fails the test unless the summon reply confirms arrival; the cast relies on the first summon
     * producing the dog form.
     */
    private BuddyDogEntity start(String player) {
        host = HostTestSupport.start(player);
        told("/buddy summon", "Buddy has arrived!");
        return (BuddyDogEntity) buddy();
    }

    private BuddyCompanion buddy() {
        // Searches 64 blocks around the player; the summon test relies on this giving null once
        // the body is discarded.
        return (BuddyCompanion) AIBuddyMod.findBuddyFor(host.player(), 64);
    }

    /** Runs the console line and checks what the player was told. */
    private String told(String line, String reply) {
        // The failure message carries the whole reply, so a wrong text shows what was actually
        // said.
        String text = run(host, line);
        assertTrue(text.contains(reply), line + " told: " + text);
        return text;
    }

    /** The command alone, without the ticks after it. */
    private String commandNow(String command) {
        host.command(command);
        // Only the newest message is returned, so a multi-line reply is checked by its last line;
        // an empty message list would make get throw.
        List<String> told = host.player().receivedMessages();
        return told.get(told.size() - 1);
    }

    /** Records the payloads of this type sent to the client, which still gets them. */
    private List<CustomPacketPayload> sentToClient(CustomPacketPayload.Type<?> type) {
        List<CustomPacketPayload> sent = new ArrayList<>();
        // The previous receiver is read before being replaced, so the wrapper can forward to it
        // and stop can restore it.
        BiConsumer<ServerPlayer, CustomPacketPayload> client = ServerPlayNetworking.CLIENT_RECEIVERS.get(type);
        clients.put(type, client);
        ServerPlayNetworking.CLIENT_RECEIVERS.put(type, (to, payload) -> {
            sent.add(payload);
            // With no earlier receiver the payload is only recorded.
            if (client != null) {
                client.accept(to, payload);
            }
        });
        return sent;
    }

    @AfterEach
    void stop() {
        host.stop();
        // Undoing the wrappers keeps one test's recording from leaking into later tests through
        // the static receiver map.
        clients.forEach((type, client) -> {
            if (client != null) {
                ServerPlayNetworking.CLIENT_RECEIVERS.put(type, client);
            } else {
                ServerPlayNetworking.CLIENT_RECEIVERS.remove(type);
            }
        });
    }

    @Test
    void helpShowsTheKeyHintOnlyWithoutAKey() {
        host = HostTestSupport.start("I5Help");
        String help = told("/buddy", "doesn't have an AI brain yet");
        assertTrue(help.startsWith("[to I5Help] --- Buddy ---") && help.contains("/buddy transform dog|horse|bird"));
        // CONFIG is shared static state, so the key is saved here and restored in finally; with a
        // key set, help lists the maintenance commands.
        String key = AIBuddyMod.CONFIG.groqApiKey;
        try {
            AIBuddyMod.CONFIG.groqApiKey = "stand-in";
            told("/buddy", "/buddy reset | reload | debug | verify | repair");
        } finally {
            AIBuddyMod.CONFIG.groqApiKey = key;
        }
    }

    @Test
    void summonSpawnsRecallsOrSaysTheBuddyIsNotLoaded() {
        BuddyDogEntity dog = start("I5Summon");
        // Anywhere in the owner's level, near or far, it is recalled.
        for (String far : List.of("!tp 100 65 0", "!tp 400 65 0")) {
            run(host, "/buddy stay");
            run(host, far);
            told("/buddy debug", "distance=");
            told("/buddy summon", "Buddy comes running!");
            assertSame(dog, buddy(), "the same body, no second one");
            // A squared distance below 4 means the dog landed within 2 blocks of the player.
            assertTrue(dog.distanceToSqr(host.player()) < 4);
        }

        dog.discard(); // as when its area unloads: the body gone, the registry still naming it
        // Read without ticking afterwards, so the reply reflects the state right after the
        // discard.
        assertTrue(commandNow("buddy summon").contains("Buddy exists somewhere, but that area isn't loaded"));
        assertNull(buddy(), "no fresh dog spawned");
    }

    @Test
    void resetForgetsTheChatHistory() {
        host = HostTestSupport.start("I5Reset");
        // Seeds one message so reset has history to drop.
        AIBuddyMod.historyFor(host.player().getUUID()).add(new GroqClient.ChatMessage("user", "hi"));
        told("/buddy reset", "Buddy forgot our conversation. Fresh start!");
        // Reset removes the player's entry entirely, not just its messages.
        assertFalse(AIBuddyMod.CHAT_HISTORY.containsKey(host.player().getUUID()));
    }

    @Test
    void reloadRereadsTheConfigFile() throws Exception {
        host = HostTestSupport.start("I5Reload");
        BuddyConfig before = AIBuddyMod.CONFIG;
        try {
            // With no key in the file the reply reports it as not set and AI as enabled.
            told("/buddy reload", "[AI Buddy] Config reloaded. Groq key: not set, AI enabled: true");
            // Only the last four characters of the written key, 1234, appear in the reload reply.
            Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("aibuddy.json"),
                    "{\"groqApiKey\": \"gsk_abcdef1234\", \"enabled\": false}");
            told("/buddy reload", "Groq key: set (....1234), AI enabled: false");
            assertFalse(AIBuddyMod.CONFIG.enabled);
        } finally {
            // Reload leaves a different config in CONFIG, so the saved object is put back.
            AIBuddyMod.CONFIG = before;
        }
    }

    @Test
    void statusShowsThePanelWithClickableRows() {
        host = HostTestSupport.start("I5Status");
        told("/buddy status", "Buddy: You don't have a Buddy yet.");
        run(host, "/buddy summon");
        run(host, "/buddy guard");
        // The current form, Dog, shows without a link while the other two forms carry their
        // transform commands in parentheses.
        String panel = told("/buddy status", "Transform: [Dog]  [Horse](/buddy transform horse)  [Bird](/buddy transform bird)");
        // GUARD comes from the guard order issued just before.
        assertTrue(panel.contains("Form: Dog\n") && panel.contains("Mode: GUARD\n") && panel.contains("Home: not set"), panel);
        assertTrue(panel.contains("[FOLLOW](/buddy follow)  [STAY](/buddy stay)") && panel.contains("[TALK](type /buddy ask ...)"), panel);
    }

    @Test
    void qaCommandsReportAndRepairRemovesDuplicates() {
        host = HostTestSupport.start("I5Qa");
        told("/buddy debug", "[BuddyQA] No loaded Buddy entity found.");
        run(host, "/buddy summon");
        BuddyDogEntity dog = (BuddyDogEntity) buddy();
        ServerPlayer player = host.player();
        told("/buddy debug", "[BuddyQA] form=DOG, mode=FOLLOW, entity=aibuddy:buddy_dog");
        told("/buddy releasecheck", "[BuddyRC] CORE PASS.");

        // A second tamed dog with its own identity, two blocks east, gives the owner two bodies
        // for debug, verify and repair to find.
        BuddyDogEntity extra = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, player.level());
        extra.setIdentity(BuddyIdentity.fresh(player.getUUID(), "Extra"));
        extra.tame(player);
        extra.setPos(player.getX() + 2, player.getY(), player.getZ());
        player.level().addFreshEntity(extra);
        assertTrue(commandNow("buddy debug").endsWith("WARNING: duplicate owned Buddy bodies detected. Run /buddy repair."));
        assertTrue(commandNow("buddy verify").startsWith("[to I5Qa] [BuddyRC] WARNING. Fix the WARN lines above"));

        // Moving the registered dog to x+3 before repair lets the registry entry checked below
        // prove that repair refreshed the stored position from the kept body.
        dog.setPos(player.getX() + 3, player.getY(), player.getZ() + 1);
        assertTrue(commandNow("buddy repair").endsWith("No contradictory runtime state found; ownership snapshot refreshed."));
        assertTrue(extra.isRemoved(), "the body the registry does not name goes");
        assertEquals(List.of(dog), AIBuddyMod.findAllBondedBuddiesAnywhere(player));
        BuddyOwnershipRegistry.Entry entry = BuddyOwnershipRegistry.get(host.server).getEntry(player.getUUID());
        assertEquals(player.getX() + 3, entry.x, 1e-6);
    }

    @Test
    void familyCommandsMeetNameBreedAndRecall() {
        start("I5Family");
        told("/buddy family status", "[Buddy Family] No family companion is loaded nearby yet.");
        told("/buddy family meet", "[Buddy Family] Hey! I think she likes us.");
        told("/buddy family name Nova", "[Buddy Family] Nova it is. She likes it.");
        told("/buddy family status", "Nova — family trust 0/3");
        told("/buddy family puppies", "Nova needs family trust 3/3 first.");

        // Trust is set straight to 3 so the puppies command can proceed without earning it.
        BuddyFamilyManager.findMate(host.player(), 32).setFamilyTrustForRecall(3);
        run(host, "/buddy family puppies");
        // The litter size varies, so only the range 1 to 3 is asserted.
        int litter = BuddyFamilyManager.findPuppies(host.player(), 32).size();
        assertTrue(litter >= 1 && litter <= 3, "litter of " + litter);
        told("/buddy family puppyname 1 Pip", "[Buddy Family] Puppy 1 is Pip now.");
        // Index 4 is refused by the argument's integer range with the parser's own message, before
        // the command runs.
        told("/buddy family puppyname 4 Pip", "Integer must be between 1 and 3");
        told("/buddy family recall", "There they are! The whole family is back with us.");
        told("/buddy debug", "mate=Nova, trust=3/3");
    }

    @Test
    void settingsChangeTheBuddyAndABadNameIsRefused() {
        BuddyDogEntity dog = start("I5Settings");
        BuddyIdentity identity = dog.getIdentity();
        // Recording starts before the settings command so every snapshot is counted.
        List<CustomPacketPayload> snapshots = sentToClient(BuddySettingsSnapshotPayload.TYPE);
        run(host, "/buddy settings");
        assertEquals(1, snapshots.size());
        // After this toggle, order replies address the owner as Master, as the stay reply checks.
        run(host, "/buddy setting master");
        assertTrue(identity.addressOwnerAsMaster);
        told("/buddy stay", "Got it, Master.");
        run(host, "/buddy setting breed");
        assertEquals("GOLDEN", identity.breed.name());
        int brave = identity.bravery;
        run(host, "/buddy setting brave up");
        // Compared through clampLevel, so the test holds even when bravery is already at the top
        // level.
        assertEquals(BuddyIdentity.clampLevel(brave + 1), identity.bravery);

        told("/buddy rename Rex", "Buddy is now named Rex.");
        assertEquals("Rex", dog.getCustomName().getString());
        // The rename is also written into the identity JSON kept in the ownership registry.
        assertEquals("Rex", BuddyIdentity.fromJson(BuddyOwnershipRegistry.get(host.server)
                .getEntry(host.player().getUUID()).fullIdentityJson, null, "?").name);
        told("/buddy rename ???", "That name doesn't work.");
        assertEquals("Rex", identity.name);
        // Five snapshots are one each for settings, master, breed, brave and the Rex rename; stay
        // and the refused rename send none.
        assertEquals(5, snapshots.size(), "each change sends the settings again");
    }

    @Test
    void ordersChangeModeAndPose() {
        BuddyDogEntity dog = start("I5Orders");
        told("/buddy sit", "Okay. *sits*");
        assertTrue(dog.isOrderedToSit());
        told("/buddy stand", "Up I go. *stands up*");
        assertFalse(dog.isOrderedToSit());
        told("/buddy stay", "Got it. I'll wait here.");
        assertEquals(BuddyMode.STAY, dog.getMode());
        told("/buddy guard", "I've got you.");
        assertEquals(BuddyMode.GUARD, dog.getMode());
        // The dog is made to sit under GUARD so come can be seen both switching the mode and
        // standing it up.
        run(host, "/buddy sit");
        told("/buddy come", "Coming!");
        assertEquals(BuddyMode.FOLLOW, dog.getMode());
        assertFalse(dog.isOrderedToSit(), "any other order stands a sitting dog up");
        run(host, "/buddy stay");
        told("/buddy follow", "Right behind you!");
        assertEquals(BuddyMode.FOLLOW, dog.getMode());
        told("/buddy bark", "Woof!");
        assertEquals(BuddyExpression.BARKING, dog.getExpression());
        told("/buddy rollover", "*rolls over*");
        assertEquals(BuddyExpression.ROLLING, dog.getExpression());
        // Sixty ticks pass before the jump is measured, so the baseline height is taken at that
        // point.
        host.tick(60);
        double ground = dog.getY();
        assertEquals("[to I5Orders] Buddy: *jumps*", commandNow("buddy jump"));
        // Three ticks after the jump the dog must be above the height recorded before it.
        host.tick(3);
        assertTrue(dog.getY() > ground, "in the air");
        host.tick(20);
        told("/buddy play", "Okay! I'm gonna go play.");
        assertTrue(dog.isFreeRoaming());
    }

    @Test
    void placesAreStoredDescribedAndForgotten() {
        BuddyDogEntity dog = start("I5Places");
        told("/buddy home", "I don't have a \"home\" location saved yet.");
        told("/buddy home set", "Got it - I'll remember this as home.");
        // Home is stored at the player's position when set.
        assertEquals(host.player().getX(), dog.getMemory().home.x, 1e-6);
        run(host, "!tp 40.5 65 10.5");
        // Home is near x 0.5, z 0.5, so from x 40.5, z 10.5 it lies 40 west and 10 north, and
        // sqrt(40²+10²) ≈ 41.2 is reported as 41.
        told("/buddy home go", "home is 41 blocks away - 40 west, 10 north.");
        told("/buddy remember mine", "Remembered this place as \"mine\".");
        run(host, "!tp 0.5 65 0.5");
        // Saved at x 40.5, z 10.5 and read from x 0.5, z 0.5, so it is 40 east and 10 south, again
        // 41 blocks.
        told("/buddy goto mine", "mine is 41 blocks away - 40 east, 10 south.");
        told("/buddy locations", "I remember: mine");
        told("/buddy forget mine", "Okay, I forgot \"mine\".");
        assertTrue(dog.getMemory().locations.isEmpty());
        told("/buddy forget mine", "I didn't have a place called \"mine\".");
        told("/buddy lastdeath", "I don't remember you dying");

        // Damage of 1000 kills the player; health is restored and the player moved 10 blocks east
        // of the death spot, hence 10 west.
        host.player().hurtServer(host.player().level(), new DamageSource("generic", null), 1000);
        host.tick(20);
        host.player().setHealth(20);
        host.player().teleportTo(10.5, 65, 0.5);
        told("/buddy lastdeath", "You died 10 blocks away - 10 west");
    }

    @Test
    void findLocatesOreAndRefusesUnknownResources() {
        start("I5Find");
        String found = told("/buddy find iron", "Buddy: I found iron at X: ");
        // Pulls the three signed coordinates out of the reply so the block there can be checked to
        // really be iron ore.
        String[] at = found.replaceAll(".*X: (-?\\d+), Y: (-?\\d+), Z: (-?\\d+)\\..*", "$1 $2 $3").split(" ");
        BlockPos ore = new BlockPos(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
        assertSame(Blocks.IRON_ORE, host.player().level().getBlockState(ore).getBlock());
        told("/buddy find unobtainium", "I don't know how to look for \"unobtainium\"");
    }

    @Test
    void buildPlansMarkersAndGoal() {
        BuddyDogEntity dog = start("I5Build");
        told("/buddy markers", "I don't have a build plan yet");
        // With no words the default plan is named Starter House; words given become the
        // title-cased plan name.
        told("/buddy build", "Name: Starter House");
        told("/buddy build enchanting room", "Name: Enchanting Room");
        assertEquals("Enchanting Room", dog.getMemory().currentBuildPlan.name);
        told("/buddy markers", "I've marked the four corners");
        told("/buddy goal", "We haven't started a project together yet");
        told("/buddy goal building a tower", "Got it - I'll remember we're building a tower.");
        told("/buddy goal", "We're building a tower.");
    }

    @Test
    void transformChangesTheBodyAndRefusalsReply() {
        BuddyDogEntity dog = start("I5Morph");
        ServerPlayer player = host.player();
        UUID id = dog.getIdentity().persistentId;
        // Records transform payloads from here on, so the refusals below can be shown to send
        // none.
        List<CustomPacketPayload> sent = sentToClient(BuddyTransformPayload.TYPE);
        told("/buddy dog", "I'm already a dog!");
        told("/buddy transform horse", "*starts transforming* Okay - watch this!");
        // One payload carries the dog's entity id, the horse ordinal and the transform duration.
        assertEquals(List.of(new BuddyTransformPayload(dog.getId(), CompanionForm.HORSE.ordinal(),
                TransformationManager.TRANSFORM_TICKS)), sent);
        // A second request during the transform is refused with a wait message.
        told("/buddy bird", "I just transformed - give me a few seconds.");
        host.tick(TransformationManager.TRANSFORM_TICKS);
        BuddyHorseEntity horse = (BuddyHorseEntity) buddy();
        // After the transform ticks the dog body is gone and a horse with the same persistent id
        // takes its place.
        assertTrue(dog.isRemoved());
        assertEquals(id, horse.getIdentity().persistentId, "the same Buddy in the new body");
        BuddyOwnershipRegistry registry = BuddyOwnershipRegistry.get(host.server);
        assertEquals(id, registry.identityFor(player.getUUID()));
        assertEquals("HORSE", registry.getEntry(player.getUUID()).form);
        // The removed dog no longer counts as a buddy, so transforming it returns NO_BUDDY.
        assertEquals(TransformationManager.Result.NO_BUDDY,
                TransformationManager.transform(player, dog, CompanionForm.BIRD, AIBuddyMod.CONFIG).result());
        // A player who does not own the horse gets NOT_OWNER.
        ServerPlayer other = new ServerPlayer(host.server, host.server.overworld(), "I5Other", UUID.randomUUID());
        assertEquals(TransformationManager.Result.NOT_OWNER,
                TransformationManager.transform(other, horse, CompanionForm.DOG, AIBuddyMod.CONFIG).result());
        run(host, "!interact");
        assertTrue(horse.isVehicle());
        told("/buddy dog", "Hop off first.");
        player.stopRiding();
        // Waiting out the cooldown makes sure the next refusal is about room, not timing.
        host.tick(TransformationManager.COOLDOWN_TICKS);
        // At y 40 the player is underground, where the transform finds no room.
        run(host, "!tp 0.5 40 0.5");
        told("/buddy transform dog", "I don't have enough room to transform here.");
        run(host, "!tp 0.5 65 0.5");
        run(host, "/buddy dog");
        host.tick(TransformationManager.TRANSFORM_TICKS);
        assertInstanceOf(BuddyDogEntity.class, buddy());
        // Two payloads in all: the horse transform and the dog transform; every refusal sent
        // nothing.
        assertEquals(2, sent.size());
    }

    @Test
    void messagesGoThroughTheChatRouter() {
        BuddyDogEntity dog = start("I5Chat");
        // Plain words routed through ask reach the sit order with the default config.
        told("/buddy ask sit down", "Okay. *sits*");
        assertTrue(dog.isOrderedToSit());
        String key = AIBuddyMod.CONFIG.groqApiKey;
        String url = AIBuddyMod.CONFIG.groqBaseUrl;
        try {
            // Key and base URL are swapped for the test service and restored in finally, since
            // CONFIG is shared.
            AIBuddyMod.CONFIG.groqApiKey = "stand-in";
            AIBuddyMod.CONFIG.groqBaseUrl = HostTestSupport.groqStandIn();
            // Waits until the player is told a reply that contains the typed line in quotes.
            HostTestSupport.awaitReply(host, "/buddy what a lovely morning", "\"what a lovely morning\"");
            assertFalse(AIBuddyMod.historyFor(host.player().getUUID()).isEmpty());
        } finally {
            AIBuddyMod.CONFIG.groqApiKey = key;
            AIBuddyMod.CONFIG.groqBaseUrl = url;
        }
    }
}
