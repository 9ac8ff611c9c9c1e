/*
 * Runs one family story through the host in order. Buddy meets Luna and wins her trust with three
 * beef, then gets the single litter and names a puppy. The test then checks that the family
 * follows, comes back on recall, reports its status, sits on a plain click and keeps trust after
 * her body is discarded. All steps share one world, so each relies on the state the earlier ones
 * left.
 */
package com.valbetor.aibuddy.family;

import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.HostTestSupport;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J34: the mate, her trust, the litter, puppy names, puppies at their mother's heels, recall and status. */
class BuddyFamilyTest {
    @Test
    void theMateSettlesHasPuppiesAndTheFamilyFollowsAndComesBack() {
        Host host = HostTestSupport.start("I8Family");
        run(host, "/buddy summon");
        host.run("!wait 100");
        // Puppies are refused until Luna has been met, and again until her trust is 3/3.
        assertTrue(run(host, "/buddy family puppies").contains("Luna needs to be nearby first."));
        String met = run(host, "buddy start a family");
        assertTrue(met.contains("Luna trots over and sniffs Buddy.") && met.contains("Hey! I think she likes us."), met);
        assertTrue(run(host, "/buddy family puppies").contains("Luna needs family trust 3/3 first."));

        // One beef goes in per interaction: the first reports 1/3 and the third reaches full
        // trust.
        host.run("!give minecraft:cooked_beef 3");
        assertTrue(run(host, "!interact aibuddy:buddy_family_dog").contains("Luna is getting comfortable with the family. (1/3)"));
        host.run("!interact aibuddy:buddy_family_dog");
        assertTrue(run(host, "!interact aibuddy:buddy_family_dog").contains("Luna trusts the family now."));

        assertTrue(run(host, "/buddy family puppies").contains("Whoa... we have"));
        assertTrue(run(host, "/buddy family puppies").contains("The puppies are already here"), "one litter a family");
        assertTrue(run(host, "/buddy family puppyname 1 Pip").contains("Puppy 1 is Pip now."));

        BuddyFamilyDogEntity mother = BuddyFamilyManager.findMate(host.player(), 32);
        // startX is read before the teleport, so a gain of more than 8 blocks shows she walked
        // after the Buddy.
        double startX = mother.getX();
        host.run("!tp 18.5 65 0.5");
        host.run("!wait 100");
        assertTrue(mother.getX() > startX + 8, "the mother follows the Buddy");
        for (BuddyFamilyDogEntity puppy : BuddyFamilyManager.findPuppies(host.player(), 64)) {
            assertTrue(puppy.distanceTo(mother) < 6, "puppies keep to their mother");
        }

        // Teleporting far the other way leaves the family behind, so the 6-block check shows that
        // recall moved her.
        host.run("!tp -30.5 65 0.5");
        assertTrue(run(host, "/buddy family recall").contains("There they are! The whole family is back with us."));
        assertTrue(mother.distanceTo(host.player()) < 6);
        String status = run(host, "/buddy family status");
        assertTrue(status.contains("Luna — family trust 3/3, roaming, puppies=") && status.contains("1:Pip baby"), status);

        // A plain click sits her down where she is, even mid-walk.
        mother.getNavigation().moveTo(mother.getX() + 10, mother.getY(), mother.getZ(), 1.0);
        host.run("!give minecraft:air");
        mother.interact(host.player(), InteractionHand.MAIN_HAND);
        // Two ticks let the sit take hold before her spot is recorded; after 40 more she must
        // still be within 0.5 blocks (squared distance under 0.25).
        host.tick(2);
        var sat = mother.position();
        host.run("!wait 40");
        assertTrue(mother.isInSittingPose() && mother.position().distanceToSqr(sat) < 0.25, "sits: " + mother.position());

        // Met again once her body is gone, she keeps her trust.
        mother.discard();
        run(host, "/buddy family meet");
        assertEquals(3, BuddyFamilyManager.findMate(host.player(), 32).getFamilyTrust());
    }
}
