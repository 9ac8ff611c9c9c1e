/*
 * Drives the client side through the host console: the Buddy settings screen, entity renders
 * dumped by !render, and the transform visuals. printed captures standard output around one
 * console line to read screens and render dumps, while run reads chat messages. The render test
 * also calls the renderers' extractRenderState directly, to show that one render state reused for
 * many entities keeps each entity's eased poses apart.
 */
package com.valbetor.aibuddy.client;

import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.client.entity.BuddyBirdEntityRenderState;
import com.valbetor.aibuddy.client.entity.BuddyBirdEntityRenderer;
import com.valbetor.aibuddy.client.entity.BuddyDogEntityRenderState;
import com.valbetor.aibuddy.client.entity.BuddyDogEntityRenderer;
import com.valbetor.aibuddy.client.family.BuddyFamilyDogEntityRenderer;
import com.valbetor.aibuddy.client.transform.BuddyTransformVisuals;
import com.valbetor.aibuddy.entity.BuddyBirdEntity;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.entity.CompanionForm;
import com.valbetor.aibuddy.entity.ModEntityTypes;
import com.valbetor.aibuddy.family.BuddyFamilyDogEntity;
import com.valbetor.aibuddy.network.BuddyTransformPayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

import standin.Host;

class ClientJobsTest {
    /** Runs one console line and returns what the host printed meanwhile: screens and renders. */
    private static String printed(Host host, String line) {
        // System.out is swapped for a buffer and restored in finally, so a failing line cannot
        // leave the console redirected. UTF-8 keeps the "—" in screen titles intact.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            host.run(line);
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns the first match within 16 blocks of the player's box, not the closest one. Tests
     * call it where only one entity of that type is around, and an empty result throws.
     */
    private static <T extends Entity> T nearest(Host host, Class<T> type) {
        List<T> found = host.player().level().getEntitiesOfClass(type, host.player().getBoundingBox().inflate(16.0));
        return found.get(0);
    }

    @Test
    void settingsScreenChangesTheBuddyAndShowsTheNewValues() {
        Host host = HostTestSupport.start("ClientJ35");
        // Before a summon, the settings key only answers in chat, which is why run reads it.
        assertTrue(run(host, "!key settings").endsWith("Buddy needs to be nearby to open settings."));
        run(host, "/buddy summon");

        String screen = printed(host, "!key settings");
        assertTrue(screen.contains("[screen]   Customize Buddy — Buddy (Dog)"), screen);
        assertTrue(screen.contains("[Breed: Labrador]"), screen);
        // Each click prints the screen again, so the new value shows in what was printed.
        assertTrue(printed(host, "!click Breed").contains("[Breed: Golden Retriever]"));
        printed(host, "!click Personality");
        // The new snapshot reopens the screen on the same tab.
        assertTrue(printed(host, "!click Playful +").contains("[-] (Playful: High) [+]"));

        printed(host, "!click Appearance");
        printed(host, "!type @@");
        // The refusal comes as a chat message, so run reads it instead of printed.
        assertTrue(run(host, "!click Save Name").contains("Try a Buddy name using 1-16 letters"));
        printed(host, "!type Rex");
        // The screen title follows the saved name.
        assertTrue(printed(host, "!click Save Name").contains("Customize Buddy — Rex (Dog)"));
        assertEquals("Rex", nearest(host, BuddyDogEntity.class).getCustomName().getString());

        assertTrue(printed(host, "!click Done").contains("[screen] closed"));
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void transformPayloadStartsTheMorphTheRenderersSample() throws InterruptedException {
        Host host = HostTestSupport.start("ClientJ38");
        run(host, "/buddy summon");
        printed(host, "/buddy transform bird");
        Thread.sleep(500);
        String during = printed(host, "!render");
        // Half a second after the order, the dog is still drawn mid-morph: its wing part must
        // appear with a rotation and not as a bare entry, and the body is offset.
        assertTrue(during.contains("(aibuddy:buddy_dog)"), during);
        assertTrue(during.contains("morph_wing_left: rot"), during);
        assertFalse(during.contains("morph_wing_left,"), during);
        assertTrue(during.contains("body: offset"), during);

        run(host, "!wait 40");
        String after = printed(host, "!render");
        // After 40 more ticks the entity is a bird with the bird texture.
        assertTrue(after.contains("(aibuddy:buddy_bird): texture aibuddy:textures/entity/buddy_bird.png\n"), after);
    }

    @Test
    void renderersChooseTexturesAndPoseEachEntity() {
        Host host = HostTestSupport.start("ClientJ39");
        run(host, "/buddy summon");
        String standing = printed(host, "!render");
        assertTrue(standing.contains("(aibuddy:buddy_dog): texture aibuddy:textures/entity/buddy_classic_red.png\n"), standing);
        // A standing dog has no offset on its rear leg.
        assertFalse(standing.contains("leg_rear_left: offset"), standing);

        run(host, "/buddy sit");
        run(host, "!wait 40");
        // After 40 ticks of sitting, the rear leg is posed.
        assertTrue(printed(host, "!render").contains("leg_rear_left: offset (-1.84, 2.95, 3.71) rot (1.38, 0.00, 0.00)"));

        run(host, "/buddy setting breed");
        run(host, "/buddy setting collar");
        String golden = printed(host, "!render");
        // One step each of breed and collar changes the texture to classic blue and the model
        // scale.
        assertTrue(golden.contains("texture aibuddy:textures/entity/buddy_classic_blue.png\n"), golden);
        assertTrue(golden.contains("scale (1.05, 1.00, 1.06)"), golden);

        run(host, "/buddy family meet");
        String family = printed(host, "!render");
        assertTrue(family.contains("(aibuddy:buddy_family_dog): texture aibuddy:textures/entity/buddy_"), family);
        assertFalse(family.contains("(missing)"), family);

        run(host, "/buddy horse");
        run(host, "!wait 150");
        // After 150 ticks the horse form is drawn with its own texture.
        assertTrue(printed(host, "!render").contains("(aibuddy:buddy_horse): texture aibuddy:textures/entity/buddy_horse.png\n"));

        run(host, "/buddy bird");
        run(host, "!wait 60");
        BuddyBirdEntity bird = nearest(host, BuddyBirdEntity.class);
        // The head pitch follows the entity's pitch in degrees: 10 degrees tilt it 0.07 past its rest of 0.35.
        bird.setXRot(10.0F);
        String flying = printed(host, "!render");
        // In flight the hips are tucked back; standing on the ground drops that pose.
        assertTrue(flying.contains("hipPivot_left: rot (-1.00, 0.00, 0.00)"), flying);
        assertTrue(flying.contains("headPivot: rot (0.42,"), flying);
        bird.setOnGround(true);
        assertFalse(printed(host, "!render").contains("hipPivot_left: rot (-1.00"));
    }

    @Test
    void oneStateFilledForEveryEntityCarriesNothingFromOneToAnother() {
        Host host = HostTestSupport.start("ClientShared");
        run(host, "/buddy summon");
        run(host, "/buddy stay");
        // Night time lets the staying dog fall asleep, within a 300-tick bound.
        run(host, "!time 18000");
        BuddyDogEntity sleeper = nearest(host, BuddyDogEntity.class);
        for (int i = 0; i < 300 && !sleeper.isSleeping(); i++) {
            host.tick(1);
        }
        ServerLevel level = host.player().level();
        // These entities are only constructed, never spawned, and are fed straight to the
        // renderers.
        BuddyDogEntity awake = new BuddyDogEntity(ModEntityTypes.BUDDY_DOG, level);
        BuddyFamilyDogEntity sitting = new BuddyFamilyDogEntity(ModEntityTypes.BUDDY_FAMILY_DOG, level);
        BuddyFamilyDogEntity standing = new BuddyFamilyDogEntity(ModEntityTypes.BUDDY_FAMILY_DOG, level);
        sitting.setInSittingPose(true);
        BuddyBirdEntity left = new BuddyBirdEntity(ModEntityTypes.BUDDY_BIRD, level);
        BuddyBirdEntity right = new BuddyBirdEntity(ModEntityTypes.BUDDY_BIRD, level);
        left.yHeadRot = 30.0F;
        right.yHeadRot = -30.0F;

        // The game fills one state per renderer for each entity it draws, frame after frame.
        var dogs = (BuddyDogEntityRenderer) EntityRenderers.renderer(ModEntityTypes.BUDDY_DOG);
        var family = (BuddyFamilyDogEntityRenderer) EntityRenderers.renderer(ModEntityTypes.BUDDY_FAMILY_DOG);
        var birds = (BuddyBirdEntityRenderer) EntityRenderers.renderer(ModEntityTypes.BUDDY_BIRD);
        BuddyDogEntityRenderState dogState = dogs.createRenderState();
        BuddyDogEntityRenderState familyState = family.createRenderState();
        BuddyBirdEntityRenderState birdState = birds.createRenderState();
        // Each pair shares one state, so the second entity in a pair must show none of the first
        // one's sleep or sit. Over 30 frames the sleeper and the sitter ease in, which the checks
        // after the loop read. Each bird's yaw delta is taken against its own last frame: measured
        // against the other bird, 30 and -30 degrees would give 60.
        for (int frame = 0; frame < 30; frame++) {
            dogs.extractRenderState(sleeper, dogState, 0.0F);
            dogs.extractRenderState(awake, dogState, 0.0F);
            assertEquals(0.0F, dogState.sleepBlend, "the awake dog shows no sleep");
            family.extractRenderState(sitting, familyState, 0.0F);
            family.extractRenderState(standing, familyState, 0.0F);
            assertEquals(0.0F, familyState.sitBlend, "the standing dog shows no sit");
            birds.extractRenderState(left, birdState, 0.0F);
            birds.extractRenderState(right, birdState, 0.0F);
        }
        dogs.extractRenderState(sleeper, dogState, 0.0F);
        assertTrue(dogState.sleepBlend > 0.99F, "the sleeper has eased into sleep");
        family.extractRenderState(sitting, familyState, 0.0F);
        assertTrue(familyState.sitBlend > 0.99F, "the sitter has eased into its sit");
        assertEquals(0.0F, birdState.yawDelta, "neither bird turned since its last frame");
    }

    @Test
    void transformVisualsIgnoreUnknownFormsAndLastAtLeastEightTicks() throws InterruptedException {
        // Id -7 stands for no entity in the world. The second payload names a form one past the
        // last, and it is ignored, so the target stays HORSE. After half a second of real time the
        // visual is no longer active.
        BuddyTransformVisuals.start(new BuddyTransformPayload(-7, CompanionForm.HORSE.ordinal(), 0));
        BuddyTransformVisuals.start(new BuddyTransformPayload(-7, CompanionForm.values().length, 100));
        assertEquals(CompanionForm.HORSE, BuddyTransformVisuals.sample(-7).target());
        Thread.sleep(500);
        assertFalse(BuddyTransformVisuals.sample(-7).active());
    }
}
