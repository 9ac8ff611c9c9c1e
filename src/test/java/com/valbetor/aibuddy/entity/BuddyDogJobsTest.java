/*
 * Exercises the dog's jobs over game time: digging, fetch, whistle, treats, owner clicks,
 * callouts, roaming and sleep. withBuddy starts a host, summons and waits 100 ticks. Tests then
 * drive world actions with host lines starting with "!" and poll state tick by tick through
 * awaitTrue or HostTestSupport.awaitMessage. dog looks the companion up again on each call, and
 * holds scans every inventory slot for an item.
 */
package com.valbetor.aibuddy.entity;

import static com.valbetor.aibuddy.HostTestSupport.awaitMessage;
import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.item.ModItems;
import com.valbetor.aibuddy.network.BuddySettingsActionPayload;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J26 to J31 and J33: the dog's life, digging, fetch, whistle, treats, right-clicks and callouts. */
class BuddyDogJobsTest {
    /** A fresh world whose player has summoned a Buddy and waited out the login check. */
    private static Host withBuddy(String player) {
        Host host = HostTestSupport.start(player);
        // The summon reply must confirm arrival before the wait, so a failed summon stops the test
        // here.
        assertTrue(run(host, "/buddy summon").contains("has arrived!"));
        host.run("!wait 100");
        return host;
    }

    private static BuddyDogEntity dog(Host host) {
        // Looked up afresh on each call rather than cached.
        return (BuddyDogEntity) AIBuddyMod.findBuddyFor(host.player(), 64.0);
    }

    private static void awaitTrue(Host host, BooleanSupplier condition, int maxTicks, String what) {
        // Ticks one at a time until the condition holds or maxTicks pass; the final assert
        // rechecks, so a zero limit only checks once.
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            host.tick(1);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    private static boolean holds(Host host, net.minecraft.world.item.Item item) {
        for (int i = 0; i < host.player().getInventory().getContainerSize(); i++) {
            if (host.player().getInventory().getItem(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void playRoamsHuntsAChickenBegsAndSleepsAtNight() {
        Host host = withBuddy("I8Roam");
        assertTrue(run(host, "/buddy play").contains("I'm gonna go play."));
        assertTrue(dog(host).isFreeRoaming());
        host.run("!summon minecraft:chicken");
        // The dog hunts the summoned chicken and its drop must reach the player within 300 ticks.
        awaitTrue(host, () -> holds(host, Items.CHICKEN), 300, "the chicken's drop is brought to the owner");

        host.run("!give minecraft:cooked_beef");
        // Holding cooked beef makes the dog beg at once, with no ticks in between.
        assertEquals(BuddyExpression.BEGGING, dog(host).getExpression());
        host.run("!give minecraft:air");

        run(host, "/buddy stay");
        host.run("!time 18000");
        // Time 18000 is night; the dog set to stay must fall asleep within 300 ticks, and time
        // 1000 wakes it without waiting.
        awaitTrue(host, () -> dog(host).isSleeping(), 300, "asleep at night");
        host.run("!time 1000");
        assertFalse(dog(host).isSleeping());
    }

    @Test
    void digHereSniffsDigsTheStairAndBringsTheReward() {
        Host host = withBuddy("I8Dig");
        assertTrue(run(host, "buddy dig here").contains("Wait... I smell something."));
        // The sniff, the find and the reward arrive in that order, each with its own tick limit.
        awaitMessage(host, null, "It's over here!", 200);
        awaitMessage(host, null, "Here you go!", 800);
        int dug = 0;
        // Counts air blocks in a 19 by 19 square around the origin, from three below the surface
        // up to it; exactly six make the staircase.
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                for (int y = Level.SURFACE_Y - 3; y <= Level.SURFACE_Y; y++) {
                    dug += host.player().level().getBlockState(new BlockPos(x, y, z)).isAir() ? 1 : 0;
                }
            }
        }
        assertEquals(6, dug, "a staircase of six blocks");
        host.run("!wait 60");
        // Sixty ticks after the dig the cooldown still refuses another.
        assertTrue(run(host, "buddy dig here").contains("Give my paws a little rest."));
    }

    @Test
    void digIsRefusedWhenTurnedOffBusyOrOnStone() {
        Host host = withBuddy("I8DigNo");
        // Sends the same action payload the settings screen would; the second send turns digging
        // back on.
        ServerPlayNetworking.receive(host.player(), new BuddySettingsActionPayload("toggle_digging", ""));
        assertTrue(run(host, "buddy dig here").contains("Scent digging is turned off in Buddy Settings."));
        ServerPlayNetworking.receive(host.player(), new BuddySettingsActionPayload("toggle_digging", ""));
        assertTrue(run(host, "buddy dig here").contains("I smell something"));
        // A second dig while the first is running is refused as busy.
        assertTrue(run(host, "buddy dig here").contains("My paws are busy right now."));

        // A separate host in the End shows the refusal when no soft ground is found.
        Host end = HostTestSupport.start("I8DigEnd");
        end.run("!dim minecraft:the_end");
        run(end, "/buddy summon");
        assertTrue(run(end, "buddy dig here").contains("I can't find a safe patch of soft ground to dig here."));
    }

    @Test
    void theThrownBallIsFetchedAndDroppedAtTheOwner() {
        Host host = withBuddy("I8Ball");
        host.run("!give aibuddy:buddy_ball");
        host.run("!use");
        // Using the ball throws it, so it leaves the inventory and the dog starts fetching.
        assertTrue(dog(host).isFetchingBall());
        assertFalse(holds(host, ModItems.BUDDY_BALL));
        host.run("!give aibuddy:buddy_ball");
        // A second ball cannot be thrown while the first is still being fetched.
        assertTrue(run(host, "!use").contains("Buddy is still bringing the ball back!"));
        awaitMessage(host, "!give minecraft:air", "Buddy: Again!", 400);
        // The ball the dog drops must come back into the player's inventory within 40 ticks.
        awaitTrue(host, () -> holds(host, ModItems.BUDDY_BALL), 40, "the dropped ball is picked up again");
        assertFalse(dog(host).isFetchingBall());
    }

    @Test
    void whistleSummonsRecallsAndOpensTheMenu() {
        Host host = HostTestSupport.start("I8Whistle");
        host.run("!give aibuddy:buddy_whistle");
        // Sneak-using the whistle before any summon gives the not-nearby hint instead of the menu.
        assertTrue(run(host, "!use sneak").contains("isn't nearby - right-click the whistle to summon first."));
        host.run("!wait 20");
        assertTrue(run(host, "!use").contains("Buddy has arrived!"));
        host.run("!tp 40.5 65 0.5");
        host.run("!wait 20");
        assertTrue(run(host, "!use").contains("Buddy comes running!"));
        // Recall from x 40.5 brings the dog within 2 blocks.
        assertTrue(dog(host).distanceTo(host.player()) < 2.0);
        host.run("!wait 20");
        assertTrue(run(host, "!use sneak").contains("--- Buddy ---"));
    }

    @Test
    void meatHealsAHurtBuddyAndADroppedBoneIsChewed() {
        Host host = withBuddy("I8Treat");
        host.run("!hurt 10");
        host.run("!give minecraft:cooked_beef 2");
        host.run("!interact");
        assertEquals(24.0F, dog(host).getHealth());
        // Of the two beef given, one is eaten for the heal.
        assertEquals(1, host.player().getMainHandItem().getCount());

        int bond = dog(host).getIdentity().bondPoints;
        host.run("!give minecraft:bone");
        host.run("!drop");
        awaitTrue(host, () -> dog(host).getExpression() == BuddyExpression.CHEWING, 100, "chewing the bone");
        // Chewing the dropped bone raises bond points by exactly 2 and uses the bone up.
        awaitTrue(host, () -> dog(host).getIdentity().bondPoints == bond + 2, 300, "the chewed bone raises the bond");
        assertTrue(host.player().level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                host.player().getBoundingBox().inflate(16), e -> e.getItem().is(Items.BONE)).isEmpty(), "the bone is eaten up");
    }

    @Test
    void ownerClicksSitNameAndShowTheMenu() {
        Host host = withBuddy("I8Click");
        // Sneak-clicking toggles sitting; a plain click first asks for a name, answered by the
        // next chat line.
        host.run("!interact sneak");
        assertTrue(dog(host).isOrderedToSit());
        host.run("!interact sneak");
        assertFalse(dog(host).isOrderedToSit());
        assertTrue(run(host, "!interact").contains("What should I be called?"));
        assertTrue(run(host, "Rex").contains("Rex... I like that."));
        int bond = dog(host).getIdentity().bondPoints;
        assertTrue(run(host, "!interact").contains("--- Rex ---"));
        // Opening the menu with a plain click adds one bond point.
        assertEquals(bond + 1, dog(host).getIdentity().bondPoints);
    }

    @Test
    void zombiesAreWarnedOfAndSheepCalledOut() {
        Host host = withBuddy("I8Danger");
        double chance = AIBuddyMod.CONFIG.animalCalloutChance;
        AIBuddyMod.CONFIG.animalCalloutChance = 1.0;
        try {
            dog(host).applyConfig(AIBuddyMod.CONFIG);
            // A scan every 40 ticks calls out with a chance capped at 0.95, so 200 ticks (five
            // scans) leave no real chance that every scan misses; 100 ticks missed about 1 in 400.
            awaitMessage(host, "!summon minecraft:sheep", "Buddy: Sheep!", 200);
            awaitMessage(host, "!summon minecraft:zombie", "Buddy: Zombie!", 60);

            // A second player turns callouts off, and 100 ticks with a sheep nearby must bring no
            // sheep callout.
            Host quiet = withBuddy("I8Quiet");
            run(quiet, "/buddy setting callouts");
            quiet.run("!summon minecraft:sheep");
            quiet.run("!wait 100");
            assertFalse(String.join("\n", quiet.player().receivedMessages()).contains("Sheep!"), "callouts turned off");
        } finally {
            AIBuddyMod.CONFIG.animalCalloutChance = chance;
        }
    }
}
