/*
 * Drives a hosted server through console commands and game ticks to check the Buddy's life in the
 * world. The areas covered are stray spawning and aging out, bonding a stray, the first-login
 * adoption scene, finding or rebuilding the Buddy after a return, restart or dimension change,
 * death and respawn, what a restart keeps, and movement by mode. The helpers find live dogs by
 * querying one huge box around the player's level. adoptRex hands each test a bonded dog named
 * Rex. Tests that restart the world start in a temporary folder of their own. The stray test
 * changes the shared config and restores it in a finally block.
 */
package com.valbetor.aibuddy.entity;

import static com.valbetor.aibuddy.HostTestSupport.awaitMessage;
import static com.valbetor.aibuddy.HostTestSupport.run;
import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.HostTestSupport;
import com.valbetor.aibuddy.item.ModItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J19 to J25: the Buddy's life in the world, run from the host console with its ticks. */
class BuddyLifeTest {
    /**
     * Spans 6e7 blocks on every axis, so entity queries made with it are not narrowed by position
     * in practice.
     */
    private static final AABB EVERYWHERE = new AABB(-3e7, -3e7, -3e7, 3e7, 3e7, 3e7);

    /**
     * Only living BuddyDogEntity instances in the player's current level are returned, so dogs
     * left in another dimension are not seen.
     */
    private static List<BuddyDogEntity> dogs(Host host) {
        ServerLevel level = host.player().level();
        return level.getEntitiesOfClass(BuddyDogEntity.class, EVERYWHERE, BuddyDogEntity::isAlive);
    }

    /**
     * Returns the first live dog owned by the host player, or null when there is none; tests that
     * need one assert it or use it directly.
     */
    private static BuddyDogEntity ownDog(Host host) {
        return dogs(host).stream().filter(d -> d.isOwnedBy(host.player())).findFirst().orElse(null);
    }

    private static double distance(Host host, BuddyDogEntity dog) {
        return dog.distanceTo(host.player());
    }

    /** A start in a world folder of the test's own, so it can be restarted. */
    private static Host start(Path dir, String name) {
        Host host = Host.start(dir.resolve("world"), dir.resolve("config"), name);
        host.tickMillis = 0;
        return host;
    }

    /** The first-login dog, bonded with the ball and named Rex. */
    private static BuddyDogEntity adoptRex(Host host) {
        // Waits up to 100 for the adoption message. The player still holds the ball given at first
        // login, so the first interact bonds and asks for a name, and the next chat line answers
        // it.
        awaitMessage(host, null, "ADOPT ME", 100);
        assertTrue(run(host, "!interact").contains("What should I be called?"));
        assertTrue(run(host, "Rex").contains("Rex... I like that."));
        // Empties the main hand, so later interactions in a test do not start with the ball held.
        run(host, "!give minecraft:air");
        return ownDog(host);
    }

    @Test
    void strayAppearsAwayFromThePlayerWandersAndAgesOutUnwatched() {
        // This test shares the static AIBuddyMod.CONFIG with every other test, so the three values
        // are saved first and put back in finally.
        Host host = HostTestSupport.start("LifeStray");
        BuddyConfig config = AIBuddyMod.CONFIG;
        int interval = config.strayCheckIntervalTicks;
        double chance = config.straySpawnChance;
        int lifetime = config.strayMaxLifetimeTicks;
        try {
            // A 20-tick check with chance 1.0 makes a spawn certain on the first check that runs.
            config.strayCheckIntervalTicks = 20;
            config.straySpawnChance = 1.0;
            awaitMessage(host, null, "ADOPT ME", 100);
            // Moves 300 blocks away from the adoption scene before waiting for a stray.
            run(host, "!tp 300 65 300");
            BuddyDogEntity stray = null;
            // The spawner's countdown is shared by every server in this JVM: it may still run from the default interval.
            for (int i = 0; i < 6500 && stray == null; i++) {
                host.tick(1);
                // A stray is any dog without a first-meeting intended owner, which leaves out the
                // adoption dog.
                stray = dogs(host).stream().filter(d -> !d.hasFirstMeetingIntendedOwner()).findFirst().orElse(null);
            }
            assertNotNull(stray, "a stray spawned");
            double d = distance(host, stray);
            // The range allows one block of slack on each side of 12 to 32, because the distance
            // is measured from the player's position and not from the block centre.
            assertTrue(d >= 11 && d <= 33, "12 to 32 blocks away: " + d);
            assertTrue(host.player().level().getBlockState(stray.blockPosition().below()).getBlock().isSolid());
            assertTrue(stray.isUnbonded());

            var spawnedAt = stray.position();
            host.tick(400);
            assertNotEquals(spawnedAt, stray.position(), "it wanders");

            // A lifetime of 1 tick makes the stray due to age out at once, so only the watching
            // rule can keep it.
            config.strayMaxLifetimeTicks = 1;
            // Placed 5 blocks from the player, so the next 200 ticks count as watched.
            stray.teleportTo(host.player().getX() + 5, 65, host.player().getZ());
            host.tick(200);
            assertFalse(stray.isRemoved(), "it stays while a player is near");
            // A jump of 300 more blocks leaves the stray unwatched, and the following 200 ticks
            // remove it.
            run(host, "!tp 600 65 600");
            host.tick(200);
            assertTrue(stray.isRemoved(), "it ages out unwatched");
        } finally {
            config.strayCheckIntervalTicks = interval;
            config.straySpawnChance = chance;
            config.strayMaxLifetimeTicks = lifetime;
        }
    }

    @Test
    void pettingAndFeedingAStrayBondItAndItAsksForAName() {
        Host host = HostTestSupport.start("LifeBond");
        awaitMessage(host, null, "ADOPT ME", 100);
        // The test moves away from the first-login scene before summoning, so this stray is met on
        // its own.
        run(host, "!tp 500 65 500");
        run(host, "!summon aibuddy:buddy_dog");
        // Petting needs an empty hand, as the greeting asserted below says.
        run(host, "!give minecraft:air");
        String greeted = run(host, "!interact");
        assertTrue(greeted.contains("Hey... you look friendly."), greeted);
        assertTrue(greeted.contains("pet me with an empty hand"), greeted);
        // A second pet this soon returns no text at all, which is why the test waits 30 ticks
        // before feeding.
        assertEquals("", run(host, "!interact"), "petting again within 30 ticks gives no trust");
        run(host, "!wait 30");
        // Two pieces of beef take two feeding interactions: the first gives the "alright" line and
        // the second bonds and asks for a name, leaving the hand empty.
        run(host, "!give minecraft:beef 2");
        assertTrue(run(host, "!interact").contains("You're alright."));
        String bonded = run(host, "!interact");
        assertTrue(bonded.contains("I think I'd like to stay with you."), bonded);
        assertTrue(bonded.contains("What should I be called?"), bonded);
        assertTrue(host.player().getMainHandItem().isEmpty(), "both pieces of beef eaten");
        // Bonding also records the player as an active owner in the server's registry.
        assertTrue(BuddyOwnershipRegistry.get(host.server).hasActiveOwner(host.player().getUUID()));
        assertTrue(run(host, "Rex").contains("Rex... I like that."));
        assertEquals("Rex", ownDog(host).getIdentity().name);

        // One Buddy an owner: a second stray only nuzzles, and stays a stray.
        run(host, "/buddy stay");
        run(host, "!tp 520 65 500");
        run(host, "!summon aibuddy:buddy_dog");
        run(host, "!give minecraft:beef 3");
        run(host, "!interact");
        run(host, "!interact");
        // Two pets and feeds work as before, but the third interaction refuses to bond because the
        // player already owns a Buddy.
        assertTrue(run(host, "!interact").contains("you already have a Buddy elsewhere"));
        // The refused stray is still unbonded and near the player.
        assertTrue(dogs(host).stream().anyMatch(dog -> dog.isUnbonded() && dog.distanceTo(host.player()) < 16));
    }

    @Test
    void firstLoginBuildsTheAdoptionSceneAndTheBallBondsAndClearsIt() {
        Host host = HostTestSupport.start("LifeAdopt");
        assertTrue(awaitMessage(host, null, "ADOPT ME", 100).contains("little red ball"));
        assertEquals(ModItems.BUDDY_BALL, host.player().getMainHandItem().getItem());
        // The adoption dog is the one that carries a first-meeting intended owner.
        BuddyDogEntity dog = dogs(host).stream().filter(BuddyDogEntity::hasFirstMeetingIntendedOwner).findFirst().orElseThrow();
        assertTrue(dog.isOrderedToSit());
        assertEquals(BuddyExpression.SAD, dog.getExpression());
        // The dog is leashed to a fence knot, and the knot's position is the fence post.
        BlockPos post = ((LeashFenceKnotEntity) dog.getLeashHolder()).getPos();
        ServerLevel level = host.player().level();
        assertTrue(level.getBlockState(post).is(Blocks.OAK_FENCE));
        // The sign sits on one of the four blocks next to the post, on the same level.
        BlockPos sign = java.util.stream.Stream.of(post.offset(1, 0, 0), post.offset(-1, 0, 0), post.offset(0, 0, 1), post.offset(0, 0, -1))
                .filter(p -> level.getBlockState(p).is(Blocks.OAK_SIGN)).findFirst().orElseThrow();
        // getText(true) reads the sign's front, and getMessage(1) reads its second line.
        assertEquals("ADOPT ME", ((SignBlockEntity) level.getBlockEntity(sign)).getText(true).getMessage(1).getString());

        // An empty hand only gets the hint, once.
        host.run("!give minecraft:air");
        assertTrue(run(host, "!interact").contains("the little ball you found with him"));
        assertEquals("", run(host, "!interact"));
        // The ball is put back in the hand so that the next interaction bonds.
        host.run("!give aibuddy:buddy_ball");

        String bonded = run(host, "!interact");
        assertTrue(bonded.contains("his tail starts going crazy"), bonded);
        assertTrue(bonded.contains("I think I'll call you Master"), bonded);
        assertFalse(dog.isUnbonded());
        assertNull(dog.getLeashHolder());
        // Bonding removes the leash, the post, the sign and every fence knot, in addition to the
        // bonding lines.
        assertTrue(level.getBlockState(post).isAir() && level.getBlockState(sign).isAir(), "scene cleared");
        assertTrue(level.getEntitiesOfClass(LeashFenceKnotEntity.class, EVERYWHERE).isEmpty());
    }

    @Test
    void returningOwnerFindsTheBuddyNearOrRebuiltFromTheRegistry() throws Exception {
        Path dir = Files.createTempDirectory("aibuddy-life");
        Host host = start(dir, "LifeReturn");
        // After leaving, the player is moved 1000 blocks away and rejoins; within 100 ticks the
        // same Rex entity must be within 12 blocks.
        BuddyDogEntity rex = adoptRex(host);
        run(host, "!leave");
        run(host, "!tp 1000 65 1000");
        run(host, "!join");
        run(host, "!wait 100");
        assertTrue(distance(host, rex) < 12, "brought near: " + rex);

        // Gone from the world on the next start (its area not loaded): rebuilt near the owner.
        run(host, "!leave");
        // The server is stopped and the overworld entities file is deleted, so the restarted world
        // loads with no dog at all.
        host.stop();
        Files.delete(dir.resolve("world/dimensions/minecraft/overworld/entities.json"));
        host = HostTestSupport.restart(host, dir.resolve("world"));
        assertTrue(dogs(host).isEmpty());
        run(host, "!wait 100");
        // The rebuilt dog keeps the persistentId and name of the old Rex, which the registry
        // supplied.
        BuddyDogEntity rebuilt = ownDog(host);
        assertNotNull(rebuilt);
        assertEquals(rex.getIdentity().persistentId, rebuilt.getIdentity().persistentId);
        assertEquals("Rex", rebuilt.getIdentity().name);
        assertTrue(distance(host, rebuilt) < 6);

        // Back in another dimension with no lit spot near the owner: the old body stays until one is found.
        run(host, "!dim minecraft:the_nether");
        run(host, "!time 18000");
        run(host, "!leave");
        run(host, "!join");
        run(host, "!wait 200");
        assertTrue(rebuilt.isAlive() && !rebuilt.isRemoved(), "kept while no spot is found");
        run(host, "!time 1000");
        run(host, "!wait 100");
        assertTrue(rebuilt.isRemoved());
        BuddyDogEntity moved = ownDog(host);
        assertEquals(rex.getIdentity().persistentId, moved.getIdentity().persistentId);
        assertTrue(distance(host, moved) < 6);
    }

    @Test
    void aFullInventoryGetsTheAdoptionBallAtItsFeet() {
        Host host = HostTestSupport.start("LifeFull");
        // Filling every inventory slot with 64 bones leaves no room for the adoption ball.
        for (int slot = 0; slot < host.player().getInventory().getContainerSize(); slot++) {
            host.player().getInventory().setItem(slot, new ItemStack(Items.BONE, 64));
        }
        awaitMessage(host, null, "ADOPT ME", 100);
        // The ball must lie as an item within 2 blocks of the player's box.
        assertFalse(host.player().level().getEntitiesOfClass(ItemEntity.class, host.player().getBoundingBox().inflate(2.0),
                item -> item.getItem().is(ModItems.BUDDY_BALL)).isEmpty(), "the ball lies by the player");
    }

    @Test
    void aKilledBuddyIsRecordedAndComesBackNearItsOwner() {
        Host host = HostTestSupport.start("LifeDeath");
        BuddyDogEntity rex = adoptRex(host);
        // 100 damage kills Rex, and the registry entry then marks a pending respawn with the cause
        // "generic".
        run(host, "!hurt 100");
        assertTrue(rex.isDeadOrDying());
        BuddyOwnershipRegistry.Entry entry = BuddyOwnershipRegistry.get(host.server).getEntry(host.player().getUUID());
        assertTrue(entry.pendingRespawn);
        assertEquals("generic", entry.deathCause);
        // The teleport command is run while waiting up to 600 for the return line. The whole line
        // is compared, including the "[to LifeDeath]" prefix made from the player's name.
        assertEquals("[to LifeDeath] Rex: I'm back. That hurt.", awaitMessage(host, "!tp 40 65 0", "I'm back.", 600));
        BuddyDogEntity back = ownDog(host);
        assertEquals(rex.getIdentity().persistentId, back.getIdentity().persistentId);
        assertTrue(distance(host, back) < 8);
        // The same entry object checked above is now cleared, so the respawn updates the registry
        // entry in place.
        assertFalse(entry.pendingRespawn);
    }

    @Test
    void aRestartKeepsTheRegistryIdentityNameMemoryAndSettings() throws Exception {
        Path dir = Files.createTempDirectory("aibuddy-life");
        Host host = start(dir, "LifeSave");
        BuddyDogEntity rex = adoptRex(host);
        BuddyIdentity before = rex.getIdentity();
        var breed = before.breed;
        // Sets a home and a remembered location named "mine", and changes the breed and master
        // settings. "setting breed" changes the breed on the live identity object, which the next
        // assert confirms.
        run(host, "/buddy home set");
        run(host, "/buddy remember mine");
        run(host, "/buddy setting breed");
        run(host, "/buddy setting master");
        assertNotEquals(breed, before.breed);
        // The world is quit so that everything is saved before the same folder is restarted.
        run(host, "!quit");

        host = HostTestSupport.restart(host, dir.resolve("world"));
        BuddyDogEntity loaded = ownDog(host);
        BuddyIdentity after = loaded.getIdentity();
        assertEquals(before.persistentId, after.persistentId);
        // The registry maps the owner to the same persistentId after the restart.
        assertEquals(before.persistentId, BuddyOwnershipRegistry.get(host.server).identityFor(host.player().getUUID()));
        assertEquals("Rex", after.name);
        assertEquals(before.breed, after.breed);
        assertTrue(after.addressOwnerAsMaster);
        assertNotNull(loaded.getMemory().home);
        assertTrue(run(host, "/buddy locations").contains("mine"));
        assertTrue(run(host, "/buddy status").contains("--- Rex ---"));
    }

    @Test
    void followStaySitGuardComeAndGuideMoveTheBuddyAsItsModeSays() {
        Host host = HostTestSupport.start("LifeModes");
        BuddyDogEntity rex = adoptRex(host);
        // Ten jumps of 3 blocks, from x 3 to x 30, each followed by a check that the dog is within
        // 5 blocks.
        for (int x = 3; x <= 30; x += 3) {
            run(host, "!tp " + x + " 65 0");
            assertTrue(distance(host, rex) < 5, "keeps up at x " + x + ": " + rex);
        }
        run(host, "/buddy stay");
        var stayed = rex.position();
        run(host, "!tp 70 65 0");
        run(host, "!wait 40");
        // A squared distance under 0.25 means the dog moved less than half a block.
        assertTrue(rex.position().distanceToSqr(stayed) < 0.25, "stays: " + rex);
        run(host, "/buddy come");
        run(host, "!wait 40");
        assertTrue(distance(host, rex) < 3, "comes");
        // "buddy sit" and "stand up" are given as chat phrases rather than slash commands.
        run(host, "buddy sit");
        var sat = rex.position();
        run(host, "!tp 100 65 0");
        run(host, "!wait 40");
        assertTrue(rex.position().distanceToSqr(sat) < 0.25, "sits: " + rex);
        run(host, "buddy stand up");
        run(host, "!wait 40");
        run(host, "/buddy guard");
        var guarding = rex.position();
        // A 6-block move leaves the guarding dog in place, while an 18-block move makes it follow
        // to within 10.5.
        run(host, "!tp 106 65 0");
        assertTrue(rex.position().distanceToSqr(guarding) < 0.25, "a guard stays within 10 blocks: " + rex);
        run(host, "!tp 118 65 0");
        run(host, "!wait 60");
        assertTrue(distance(host, rex) <= 10.5, "a guard follows beyond 10 blocks: " + rex);
        run(host, "/buddy follow");
        run(host, "!tp 200 65 0");
        // The check comes straight after a 100-block jump with no wait, so only a catch-up
        // teleport can pass it.
        assertTrue(distance(host, rex) < 5, "catch-up teleport: " + rex);

        // Guiding to a remembered find: the Buddy walks there ahead of the owner and says so.
        host.player().level().setBlock(new BlockPos(206, 64, 0), Blocks.DIAMOND_ORE.defaultBlockState());
        assertTrue(run(host, "/buddy find diamond").contains("X: 206, Y: 64, Z: 0"));
        String guided = run(host, "buddy take me there");
        assertTrue(guided.contains("Follow me"), guided);
        // The arrival line may come in the same output as "Follow me" or later, so it is awaited
        // for up to 100 only when it is missing.
        String arrived = guided.contains("We made it!") ? guided : awaitMessage(host, null, "We made it!", 100);
        assertTrue(arrived.contains("The diamond is right here"), arrived);
        // Guiding ends with the dog back in FOLLOW mode.
        assertEquals(BuddyMode.FOLLOW, rex.getMode());
    }

    @Test
    void aFollowerStuckBehindWallsIsMovedToItsOwner() {
        Host host = HostTestSupport.start("LifeStuck");
        BuddyDogEntity rex = adoptRex(host);
        ServerLevel level = host.player().level();
        BlockPos at = rex.blockPosition();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The dy loop runs only when a column is at Chebyshev distance 2. This walls the
                // 16 outer columns of a 5x5 square 3 blocks high, 48 stone blocks in all, and
                // leaves the dog's inner 3x3 open.
                for (int dy = 0; dy < 3 && Math.max(Math.abs(dx), Math.abs(dz)) == 2; dy++) {
                    level.setBlock(at.offset(dx, dy, dz), Blocks.STONE.defaultBlockState());
                }
            }
        }
        // The player stands 18 blocks east; after 60 ticks the dog must still be walled in over 14
        // blocks away, and after 200 more it must be within 8.
        run(host, "!tp " + (at.getX() + 18) + " 65 " + at.getZ());
        run(host, "!wait 60");
        assertTrue(distance(host, rex) > 14, "walled in: " + rex);
        run(host, "!wait 200");
        assertTrue(distance(host, rex) < 8, "relocated: " + rex);
    }
}

