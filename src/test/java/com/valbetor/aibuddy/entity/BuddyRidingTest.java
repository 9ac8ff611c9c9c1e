package com.valbetor.aibuddy.entity;

import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.HostTestSupport;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J31 and J32: a plain click mounts the horse or bird, which then moves by the rider's keys. */
class BuddyRidingTest {
    /** A world whose Buddy is in the given form. */
    private static Host inForm(String player, String form) {
        Host host = HostTestSupport.start(player);
        run(host, "/buddy summon");
        host.run("!wait 100");
        assertTrue(run(host, "/buddy " + form).contains("starts transforming"));
        host.run("!wait 40");
        return host;
    }

    /** The same, with the owner on its back. */
    private static Host mounted(String player, String form) {
        Host host = inForm(player, form);
        host.run("!interact");
        assertEquals(host.player(), buddy(host).getFirstPassenger(), "a plain click mounts the " + form);
        return host;
    }

    private static LivingEntity buddy(Host host) {
        return AIBuddyMod.findBuddyFor(host.player(), 64.0);
    }

    @Test
    void aStayingHorseOrBirdIsNotTeleportedToItsOwner() {
        for (String form : new String[] {"horse", "bird"}) {
            Host host = inForm("I8Stay" + form, form);
            LivingEntity buddy = buddy(host);
            run(host, "/buddy stay");
            var stayed = buddy.position();
            host.run("!tp 60.5 65 0.5");
            host.run("!wait 40");
            assertTrue(buddy.position().distanceToSqr(stayed) < 0.25, "the " + form + " stays: " + buddy.position());
        }
    }

    @Test
    void theHorseCarriesItsRider() {
        Host host = mounted("I8Horse", "horse");
        LivingEntity horse = buddy(host);
        double z = horse.getZ();
        host.run("!input forward");
        host.run("!wait 20");
        assertTrue(horse.getZ() - z > 3.0, "walks forward with the rider");
        assertEquals(horse.getZ(), host.player().getZ(), 0.5);
        host.run("!input sneak");
        assertFalse(host.player().isPassenger(), "sneaking gets off");
    }

    @Test
    void theBirdTakesOffClimbsAndLandsOnTouchdown() {
        Host host = mounted("I8Bird", "bird");
        BuddyBirdEntity bird = (BuddyBirdEntity) buddy(host);
        host.run("!input jump");
        double takeOff = bird.getY();
        assertTrue(takeOff > Level.SURFACE_Y + 2, "jump takes off");
        double z = bird.getZ();
        host.run("!input forward jump");
        assertTrue(bird.getY() > takeOff + 1 && bird.getZ() > z + 1, "forward and jump climb ahead");
        host.run("!input");
        for (int i = 0; i < 600 && !bird.onGround(); i++) {
            host.tick(1);
        }
        assertEquals(Level.SURFACE_Y + 1, bird.getY(), 0.01, "it sinks back to the ground");
        assertTrue(bird.landAnimationState.isStarted(), "and lands");
        assertEquals(host.player(), bird.getFirstPassenger());
    }

    @Test
    void anUnriddenBirdTakesOffAndLandsWhenAsked() {
        Host host = inForm("I8Fly", "bird");
        host.run("!tp 8.5 65 0.5");
        BuddyBirdEntity bird = (BuddyBirdEntity) buddy(host);
        // The follow goal leaves it within 2.15 blocks; the stuck check then walks it to its
        // owner's side (about a block). A take-off said during that walk is lost to the walk's
        // push toward the owner, so wait, by game ticks, until it stands there with no walk on.
        for (int i = 0; i < 400 && (bird.getNavigation().isInProgress() || bird.distanceTo(host.player()) > 1.2); i++) {
            host.tick(1);
        }
        assertTrue(bird.distanceTo(host.player()) <= 1.2, "it stands by its owner");
        assertTrue(run(host, "buddy take off").contains("Buddy: *spreads wings and lifts off*"));
        assertTrue(bird.getY() > Level.SURFACE_Y + 1, "it rises");
        assertTrue(run(host, "buddy land").contains("Buddy: Coming down."));
        host.run("!wait 40");
        assertEquals(Level.SURFACE_Y + 1, bird.getY(), 0.01, "back on the ground");
        assertTrue(run(host, "buddy take off").contains("lifts off"), "and off again");
    }
}
