/*
 * Keeps a player's dog family (one adult mate and up to three puppies with orders 1 to 3) in step
 * with recall state stored on the primary Buddy's identity. Loaded dogs are found by box searches
 * around the player or across every server level. syncFamilySnapshot copies a dog's UUID, name,
 * trust, age and looks into that identity, and isCanonicalOrClaim compares stored UUIDs to pick
 * the one real copy of each role. recallFamily, meetCompanion and createLitter move or spawn dogs
 * and then sync them, so stored state follows the entities. The command-style methods return a
 * chat line for the player instead of throwing.
 */
package com.valbetor.aibuddy.family;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyIdentity;
import com.valbetor.aibuddy.entity.BuddyOwnershipRegistry;
import com.valbetor.aibuddy.entity.CompanionForm;
import com.valbetor.aibuddy.entity.ModEntityTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

/** Entry points for the Buddy dog family: mate, litter, recall, renaming and status. */
public final class BuddyFamilyManager {
  /**
   * Static-only holder; never instantiated.
   */
  private BuddyFamilyManager() {}

  /**
   * Searches only the player's current level, inside the player's bounding box inflated by radius,
   * for owned adults. Returns the closest by squared distance, or null when there is none.
   */
  public static BuddyFamilyDogEntity findMate(ServerPlayer player, double radius) {
    List<BuddyFamilyDogEntity> dogs = player.level().getEntitiesOfClass(
        BuddyFamilyDogEntity.class, player.getBoundingBox().inflate(radius), d -> d.isOwnedBy(player) && !d.isFamilyPuppy());
    return dogs.stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
  }

  /**
   * Scans every server level with a box spanning ±30,000,000 on each axis. Returns the first owned
   * adult in level iteration order, not the nearest, or null when the server is absent or no adult
   * is found.
   */
  private static BuddyFamilyDogEntity findMateAnywhere(ServerPlayer player) {
    net.minecraft.server.MinecraftServer server = player.level().getServer();
    if (server == null) return null;
    for (ServerLevel level : server.getAllLevels()) {
      List<BuddyFamilyDogEntity> dogs = level.getEntitiesOfClass(BuddyFamilyDogEntity.class,
          new net.minecraft.world.phys.AABB(-30_000_000, -30_000_000, -30_000_000, 30_000_000, 30_000_000, 30_000_000),
          d -> d.isOwnedBy(player) && !d.isFamilyPuppy());
      if (!dogs.isEmpty()) return dogs.get(0);
    }
    return null;
  }

  /**
   * Puppies within radius of the player in the current level. The list is sorted in place by
   * ascending puppy order, so a caller gets order 1 before order 3.
   */
  public static List<BuddyFamilyDogEntity> findPuppies(ServerPlayer player, double radius) {
    List<BuddyFamilyDogEntity> puppies = player.level().getEntitiesOfClass(BuddyFamilyDogEntity.class,
        player.getBoundingBox().inflate(radius), d -> d.isOwnedBy(player) && d.isFamilyPuppy());
    puppies.sort(Comparator.comparingInt(BuddyFamilyDogEntity::getPuppyOrder));
    return puppies;
  }

  /**
   * Collects owned adults and puppies from every level. Returns an empty list when the server is
   * null.
   */
  private static List<BuddyFamilyDogEntity> findFamilyAnywhere(ServerPlayer player) {
    List<BuddyFamilyDogEntity> result = new ArrayList<>();
    net.minecraft.server.MinecraftServer server = player.level().getServer();
    if (server == null) return result;
    for (ServerLevel level : server.getAllLevels()) {
      result.addAll(level.getEntitiesOfClass(BuddyFamilyDogEntity.class,
          new net.minecraft.world.phys.AABB(-30_000_000, -30_000_000, -30_000_000, 30_000_000, 30_000_000, 30_000_000),
          d -> d.isOwnedBy(player)));
    }
    // Sort key 0 puts adults first and puppies after them by order+1; for example, puppy order 2
    // gets key 3. recallFamily therefore handles the mate before any puppy.
    result.sort(Comparator.comparingInt(d -> d.isFamilyPuppy() ? d.getPuppyOrder() + 1 : 0));
    return result;
  }

  /**
   * Value copy of a dog's identity and looks. recallFamily takes it before the source entity is
   * discarded, so recreation reads nothing from a removed entity.
   */
  private record FamilySnapshot(boolean puppy, int order, String name, int trust, int age,
      com.valbetor.aibuddy.customization.BuddyBreed breed, com.valbetor.aibuddy.customization.BuddyFurColor fur,
      com.valbetor.aibuddy.customization.BuddyFurPattern pattern, com.valbetor.aibuddy.customization.BuddyCollarColor collar,
      com.valbetor.aibuddy.customization.BuddyAccessory accessory) {}

  /**
   * Captures the display name as plain text, so a custom name survives into the replacement.
   */
  private static FamilySnapshot snapshot(BuddyFamilyDogEntity dog) {
    return new FamilySnapshot(dog.isFamilyPuppy(), dog.getPuppyOrder(), dog.getDisplayName().getString(), dog.getFamilyTrust(),
        dog.getAge(), dog.getBreedVisual(), dog.getFurColorVisual(), dog.getFurPatternVisual(),
        dog.getCollarColorVisual(), dog.getAccessoryVisual());
  }

  /**
   * Looks up the player's Buddy within 128 blocks. Returns null when none is found or it is not a
   * BuddyCompanion; callers treat null as "registry unavailable".
   */
  private static BuddyCompanion primaryBuddy(ServerPlayer player) {
    LivingEntity primary = AIBuddyMod.findBuddyFor(player, 128);
    return primary instanceof BuddyCompanion b ? b : null;
  }

  /** Store or update a family entity in the primary Buddy registry. */
  public static void syncFamilySnapshot(ServerPlayer player, BuddyFamilyDogEntity dog) {
    BuddyCompanion buddy = primaryBuddy(player);
    if (buddy == null || dog == null || !dog.isOwnedBy(player)) return;
    BuddyIdentity id = buddy.getIdentity();
    BuddyIdentity.FamilyRecallState state = new BuddyIdentity.FamilyRecallState();
    state.entityUUID = dog.getUUID();
    state.name = dog.getDisplayName().getString();
    state.trust = dog.getFamilyTrust();
    state.age = dog.getAge();
    state.breed = dog.getBreedVisual();
    state.fur = dog.getFurColorVisual();
    state.pattern = dog.getFurPatternVisual();
    state.collar = dog.getCollarColorVisual();
    state.accessory = dog.getAccessoryVisual();
    if (dog.isFamilyPuppy()) {
      // Clamps the puppy order to a slot from 0 to 2: order 1 goes to slot 0 and order 3 to slot
      // 2, an order of 0 lands in slot 0 and an order of 5 in slot 2.
      int idx = Math.max(0, Math.min(2, dog.getPuppyOrder() - 1));
      // A missing or wrong-length array is replaced with a fresh three-slot array, which drops any
      // states it held.
      if (id.familyPuppyRecall == null || id.familyPuppyRecall.length != 3) {
        id.familyPuppyRecall = new BuddyIdentity.FamilyRecallState[3];
      }
      id.familyPuppyRecall[idx] = state;
      // Litter size only grows: syncing puppy 3 into a registry whose size is 1 raises the size to
      // 3.
      id.familyLitterSize = Math.max(id.familyLitterSize, idx + 1);
    } else {
      // Recording an adult also marks the mate as introduced and stores her name, which
      // meetCompanion and recallFamily use as fallbacks.
      id.familyMateRecall = state;
      id.familyMateIntroduced = true;
      id.familyMateName = state.name;
    }
    // Pushes the updated identity to the ownership registry, via a call whose name suggests it
    // only does so for a bonded Buddy.
    BuddyOwnershipRegistry.syncIfBonded(buddy);
  }

  /** True if this loaded dog is canonical, or claims an empty registry slot. Duplicate claims fail. */
  public static boolean isCanonicalOrClaim(ServerPlayer player, BuddyFamilyDogEntity dog) {
    BuddyCompanion buddy = primaryBuddy(player);
    if (buddy == null) return true;
    BuddyIdentity id = buddy.getIdentity();
    BuddyIdentity.FamilyRecallState state;
    if (dog.isFamilyPuppy()) {
      int idx = dog.getPuppyOrder() - 1;
      // Puppy orders outside 1 to 3 have no slot and are accepted without a UUID check.
      if (idx < 0 || idx >= 3) return true;
      if (id.familyPuppyRecall == null || id.familyPuppyRecall.length != 3)
        id.familyPuppyRecall = new BuddyIdentity.FamilyRecallState[3];
      state = id.familyPuppyRecall[idx];
    } else {
      state = id.familyMateRecall;
    }
    // An empty slot is claimed by syncing this dog's UUID into it, so a later dog with the same
    // role fails the UUID comparison. Example: with no stored mate and loaded adults A then B, A
    // claims the slot and B returns false.
    if (state == null || state.entityUUID == null) {
      syncFamilySnapshot(player, dog);
      return true;
    }
    return state.entityUUID.equals(dog.getUUID());
  }

  /** Bring family into the player's current dimension. Rebuilds from registry if nothing is loaded. */
  public static String recallFamily(ServerPlayer player) {
    BuddyCompanion buddy = primaryBuddy(player);
    if (buddy == null) return "I need to be with you first so I can call the family.";
    BuddyIdentity id = buddy.getIdentity();
    List<BuddyFamilyDogEntity> loaded = findFamilyAnywhere(player);
    // Iterates over a copy because dogs may be discarded during the loop.
    for (BuddyFamilyDogEntity dog : new ArrayList<>(loaded)) {
      if (isCanonicalOrClaim(player, dog)) syncFamilySnapshot(player, dog);
      else dog.discard(); // duplicate relic
    }
    // Queries again, so the second pass works on the dogs left after the first pass's discards.
    loaded = findFamilyAnywhere(player);
    ServerLevel destination = player.level();
    int moved = 0;
    int index = 0;
    // Role keys are "mate" or "puppy:N". The first dog found for a role is kept and later ones are
    // discarded. This also removes repeats with out-of-range orders, which pass isCanonicalOrClaim
    // unchecked.
    Set<String> handledRoles = new HashSet<>();
    for (BuddyFamilyDogEntity current : new ArrayList<>(loaded)) {
      String role = current.isFamilyPuppy() ? "puppy:" + current.getPuppyOrder() : "mate";
      if (!handledRoles.add(role)) {
        current.discard();
        continue;
      }
      // The index advances even when no spot is found, so each dog starts its spot search from a
      // different preferred offset.
      BlockPos safe = findFamilyRecallSpot(destination, player, index++);
      // A dog with no safe spot stays where it is and is not counted. Its role is already marked
      // handled, so the registry rebuild below does not duplicate it.
      if (safe == null) continue;
      current.setOrderedToSit(false);
      if (current.level() == destination) {
        current.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        current.getNavigation().stop();
        current.wagTail(100);
        syncFamilySnapshot(player, current);
        moved++;
        continue;
      }
      // Different dimension: despawn old, create canonical replacement here.
      FamilySnapshot snap = snapshot(current);
      // The original is discarded only after the replacement has been added, so a failed add
      // leaves the old dog in its old level.
      BuddyFamilyDogEntity replacement = recreateFromSnapshot(destination, player, safe, snap);
      if (replacement != null) {
        current.discard();
        syncFamilySnapshot(player, replacement);
        moved++;
      }
    }
    // Rebuild registry entities that are missing entirely, starting with the mate and then litter by order.
    if (id.familyMateIntroduced && !handledRoles.contains("mate")) {
      BuddyIdentity.FamilyRecallState state = id.familyMateRecall;
      if (state == null) { state = new BuddyIdentity.FamilyRecallState(); state.name = id.familyMateName == null || id.familyMateName.isBlank() ? "Luna" : id.familyMateName; state.trust = 3; }
      BlockPos safe = findFamilyRecallSpot(destination, player, index++);
      BuddyFamilyDogEntity recreated = safe == null ? null : recreateFromRegistry(destination, player, safe, false, 0, state);
      if (recreated != null) { syncFamilySnapshot(player, recreated); moved++; }
    }
    // Expected puppies are the stored litter size clamped to 0 to 3. If that is 0 but a litter was
    // created, the count of non-null slots is used instead.
    int expectedPuppies = Math.max(0, Math.min(3, id.familyLitterSize));
    if (expectedPuppies == 0 && id.familyLitterCreated && id.familyPuppyRecall != null) {
      for (BuddyIdentity.FamilyRecallState state : id.familyPuppyRecall) if (state != null) expectedPuppies++;
    }
    for (int order = 1; order <= expectedPuppies; order++) {
      String role = "puppy:" + order;
      if (handledRoles.contains(role)) continue;
      // Slots without a stored state are skipped, so only puppies recorded by a sync can be
      // rebuilt.
      BuddyIdentity.FamilyRecallState state = id.familyPuppyRecall != null && id.familyPuppyRecall.length >= order ? id.familyPuppyRecall[order - 1] : null;
      if (state == null) continue;
      BlockPos safe = findFamilyRecallSpot(destination, player, index++);
      BuddyFamilyDogEntity recreated = safe == null ? null : recreateFromRegistry(destination, player, safe, true, order, state);
      if (recreated != null) { syncFamilySnapshot(player, recreated); moved++; }
    }
    // moved counts teleported, recreated and rebuilt dogs alike.
    if (moved <= 0) return "I know they're family, but I couldn't find safe room to bring them here.";
    String line = moved == 1 ? "There they are! I brought the family back." : "There they are! The whole family is back with us.";
    AIBuddyMod.LOGGER.info("[Buddy Family] Recalled/rebuilt {} family dogs for {} into {}", moved, player.getScoreboardName(), player.level().dimension().identifier());
    return line;
  }

  /**
   * The copied state carries no UUID; the new entity's UUID is recorded when the caller syncs it.
   */
  private static BuddyFamilyDogEntity recreateFromSnapshot(ServerLevel destination, ServerPlayer player, BlockPos safe, FamilySnapshot snap) {
    var state = new BuddyIdentity.FamilyRecallState();
    state.name = snap.name(); state.trust = snap.trust(); state.age = snap.age(); state.breed = snap.breed(); state.fur = snap.fur(); state.pattern = snap.pattern(); state.collar = snap.collar(); state.accessory = snap.accessory();
    return recreateFromRegistry(destination, player, safe, snap.puppy(), snap.order(), state);
  }

  /**
   * Spawns a fresh dog at the block centre, turned 180 degrees from the player's yaw, replacing
   * each null stored field with a fixed default. Puppies get their order, looks and age but no
   * accessory or trust; adults get accessory and trust but no age. Returns null when the level
   * refuses the entity.
   */
  private static BuddyFamilyDogEntity recreateFromRegistry(ServerLevel destination, ServerPlayer player, BlockPos safe, boolean puppy, int order, BuddyIdentity.FamilyRecallState state) {
    BuddyFamilyDogEntity replacement = new BuddyFamilyDogEntity(ModEntityTypes.BUDDY_FAMILY_DOG, destination);
    replacement.setPos(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
    replacement.setYRot(player.getYRot() + 180.0F);
    String name = state.name != null && !state.name.isBlank() ? state.name : (puppy ? "Puppy " + order : "Luna");
    com.valbetor.aibuddy.customization.BuddyBreed breed = state.breed == null ? com.valbetor.aibuddy.customization.BuddyBreed.GOLDEN : state.breed;
    com.valbetor.aibuddy.customization.BuddyFurColor fur = state.fur == null ? com.valbetor.aibuddy.customization.BuddyFurColor.CREAM : state.fur;
    com.valbetor.aibuddy.customization.BuddyFurPattern pattern = state.pattern == null ? com.valbetor.aibuddy.customization.BuddyFurPattern.FACE_PATCH : state.pattern;
    com.valbetor.aibuddy.customization.BuddyCollarColor collar = state.collar == null ? com.valbetor.aibuddy.customization.BuddyCollarColor.PURPLE : state.collar;
    com.valbetor.aibuddy.customization.BuddyAccessory accessory = state.accessory == null ? (puppy ? com.valbetor.aibuddy.customization.BuddyAccessory.NONE : com.valbetor.aibuddy.customization.BuddyAccessory.BANDANA) : state.accessory;
    if (puppy) {
      replacement.initializePuppy(player, name, order, breed, fur, pattern, collar);
      replacement.setAge(state.age);
    } else {
      replacement.initializeFor(player, name);
      replacement.setFamilyAppearance(breed, fur, pattern, collar, accessory);
      replacement.setFamilyTrustForRecall(state.trust);
    }
    replacement.setOrderedToSit(false);
    if (!destination.addFreshEntity(replacement)) return null;
    replacement.wagTail(100);
    return replacement;
  }

  /**
   * Tries six offsets around the player, starting at index modulo 6 and wrapping; for example,
   * index 2 tries (2,0,4), then (-2,0,4), and on round to (3,0,2). Each offset is tested at
   * heights 0, +1, -1, +2, -2. If none passes, it falls back to a wider relocation search of
   * radius 6, and callers handle a null result.
   */
  private static BlockPos findFamilyRecallSpot(ServerLevel level, ServerPlayer player, int index) {
    int[][] preferred = {{3,0,2},{-3,0,2},{2,0,4},{-2,0,4},{4,0,0},{-4,0,0}};
    for (int step = 0; step < preferred.length; step++) {
      int[] off = preferred[(index + step) % preferred.length];
      BlockPos base = player.blockPosition().offset(off[0], off[1], off[2]);
      for (int dy : new int[]{0,1,-1,2,-2}) {
        BlockPos pos = base.offset(0, dy, 0);
        if (isSafeFamilySpot(level, pos)) return pos;
      }
    }
    return com.valbetor.aibuddy.entity.CompanionFollowSupport.findSafeRelocationNearOwner(level, player, CompanionForm.DOG, 6);
  }

  /**
   * A spot must be inside world bounds and at least two blocks above the minimum Y. The block
   * below must not be air, lava, fire or cactus. An inset box 0.8 wide and 1.1 tall must hit no
   * collision.
   */
  private static boolean isSafeFamilySpot(ServerLevel level, BlockPos pos) {
    if (!level.isInWorldBounds(pos) || pos.getY() < level.getMinY() + 2) return false;
    net.minecraft.world.level.block.state.BlockState below = level.getBlockState(pos.below());
    if (below.isAir() || below.is(Blocks.LAVA) || below.is(Blocks.FIRE) || below.is(Blocks.CACTUS)) return false;
    net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pos.getX()+.1, pos.getY(), pos.getZ()+.1, pos.getX()+.9, pos.getY()+1.1, pos.getZ()+.9);
    return level.noCollision(box);
  }

  /** Settled pair only: birth is a one-time event per family. */
  public static String createLitter(ServerPlayer player) {
    LivingEntity primary = AIBuddyMod.findBuddyFor(player, 64);
    if (!(primary instanceof BuddyCompanion buddy)) return "Buddy needs to be nearby first.";
    if (buddy.getForm() != CompanionForm.DOG) return "Let me turn back into a dog first.";
    BuddyFamilyDogEntity mate = findMate(player, 48);
    if (mate == null) return "Luna needs to be nearby first.";
    if (!mate.isFamilySettled()) return mate.getDisplayName().getString() + " needs family trust 3/3 first.";
    var id = buddy.getIdentity();
    List<BuddyFamilyDogEntity> existing = findPuppies(player, 96);
    // Refuses if any puppies are within 96 blocks or the litter flag is already set, so a litter
    // happens once even after the puppies are gone.
    if (!existing.isEmpty() || id.familyLitterCreated)
      return existing.isEmpty() ? "We've already started our family." : "The puppies are already here — " + existing.size() + " of them.";

    ServerLevel level = player.level();
    // nextInt(3) yields 0 to 2, so litters have 1 to 3 puppies, matching the three offsets below.
    int litterSize = 1 + level.getRandom().nextInt(3);
    List<BuddyFamilyDogEntity> born = new ArrayList<>();
    int[][] offsets = {{1,0,0},{-1,0,1},{1,0,1}};
    for (int i = 0; i < litterSize; i++) {
      BlockPos desired = mate.blockPosition().offset(offsets[i][0], offsets[i][1], offsets[i][2]);
      // Only a BuddyDogEntity can search for a safe spot, within radius 4; any other Buddy uses
      // the desired position unchecked.
      BlockPos safe = primary instanceof com.valbetor.aibuddy.entity.BuddyDogEntity dog ? dog.findSafePosition(desired, 4) : desired;
      // Fallback offset grows with i; for example, i=1 gives (2,0,1) from the mate.
      if (safe == null) safe = mate.blockPosition().offset(i + 1, 0, 1);
      // Each trait is chosen independently with a 50/50 coin flip between Buddy's identity and the
      // mate.
      com.valbetor.aibuddy.customization.BuddyBreed breed = level.getRandom().nextBoolean() ? id.breed : mate.getBreedVisual();
      com.valbetor.aibuddy.customization.BuddyFurColor fur = level.getRandom().nextBoolean() ? id.furColor : mate.getFurColorVisual();
      com.valbetor.aibuddy.customization.BuddyFurPattern pattern = level.getRandom().nextBoolean() ? id.furPattern : mate.getFurPatternVisual();
      com.valbetor.aibuddy.customization.BuddyCollarColor collar = level.getRandom().nextBoolean() ? id.collarColor : mate.getCollarColorVisual();
      BuddyFamilyDogEntity puppy = new BuddyFamilyDogEntity(ModEntityTypes.BUDDY_FAMILY_DOG, level);
      String name = "Puppy " + (i + 1);
      puppy.setPos(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
      puppy.setYRot(mate.getYRot());
      puppy.initializePuppy(player, name, i + 1, breed, fur, pattern, collar);
      // A refused puppy is skipped, but the orders stay i+1, so losing puppy 2 leaves orders 1 and
      // 3.
      if (level.addFreshEntity(puppy)) { puppy.spawnFamilyHearts(3); born.add(puppy); }
    }
    if (born.isEmpty()) return "I couldn't find enough safe space for the puppies here.";
    id.familyLitterCreated = true;
    // The size is set to the number born, but the syncs on the next line raise it to the highest
    // order. With orders 1 and 3 born, it goes from 2 to 3.
    id.familyLitterSize = born.size();
    for (BuddyFamilyDogEntity puppy : born) syncFamilySnapshot(player, puppy);
    BuddyOwnershipRegistry.syncIfBonded(buddy);
    mate.wagTail(180);
    mate.spawnFamilyHearts(7);
    if (primary instanceof com.valbetor.aibuddy.entity.BuddyDogEntity dog) dog.wagTail();
    level.sendParticles(ParticleTypes.HEART, primary.getX(), primary.getY() + 1.0D, primary.getZ(), 5, 0.4D, 0.35D, 0.4D, 0.05D);
    AIBuddyMod.LOGGER.info("[Buddy Family] Created controlled litter size={} for {}", born.size(), player.getScoreboardName());
    return born.size() == 1 ? "Whoa... we have a puppy!" : "Whoa... we have " + born.size() + " puppies!";
  }

  /**
   * Only orders 1 to 3 are accepted, and the puppy must be loaded within 128 blocks in the current
   * level.
   */
  public static String renamePuppy(ServerPlayer player, int order, String rawName) {
    if (order < 1 || order > 3) return "Puppy number should be 1, 2, or 3.";
    List<BuddyFamilyDogEntity> puppies = findPuppies(player, 128);
    BuddyFamilyDogEntity puppy = puppies.stream().filter(p -> p.getPuppyOrder() == order).findFirst().orElse(null);
    if (puppy == null) return "I can't find Puppy " + order + " nearby.";
    String clean = BuddyIdentity.sanitizeName(rawName);
    // A null from sanitizeName means the name was rejected.
    if (clean == null) return "Try a shorter, simple puppy name.";
    puppy.setCustomName(Component.literal(clean));
    puppy.setCustomNameVisible(true);
    puppy.wagTail(100);
    // Syncing stores the new custom name, so a recall rebuild keeps it.
    syncFamilySnapshot(player, puppy);
    return "Puppy " + order + " is " + clean + " now.";
  }

  /** Brings the loaded mate over, or spawns her with the stored name if she isn't in this dimension. */
  public static String meetCompanion(ServerPlayer player) {
    LivingEntity primary = AIBuddyMod.findBuddyFor(player, 64);
    if (!(primary instanceof BuddyCompanion buddy)) return "I need to be nearby first.";
    if (buddy.getForm() != CompanionForm.DOG)
      return "Let me turn back into a dog first, then we can meet her.";

    BuddyFamilyDogEntity existing = findMateAnywhere(player);
    if (existing != null) {
      if (existing.level() == player.level() && existing.distanceToSqr(player) <= 36.0D) {
        existing.wagTail(100);
        return "She's right here with us.";
      } else if (existing.level() == player.level()) {
        // Searches radius 5 around (3,0,3) from the player. The (2,0,2) fallback is not checked
        // for safety.
        BlockPos recall = primary instanceof com.valbetor.aibuddy.entity.BuddyDogEntity dog ? dog.findSafePosition(player.blockPosition().offset(3,0,3), 5) : player.blockPosition().offset(3,0,3);
        if (recall == null) recall = player.blockPosition().offset(2,0,2);
        existing.teleportTo(recall.getX() + 0.5D, recall.getY(), recall.getZ() + 0.5D);
        existing.getNavigation().stop();
        existing.wagTail(120);
        player.sendSystemMessage(Component.literal(existing.getDisplayName().getString() + " trots back over to you and Buddy."));
        return "There she is!";
      } else {
        // Wrong-dimension relic: record her as she is, then rebuild a canonical copy here.
        syncFamilySnapshot(player, existing);
        existing.discard();
      }
    }
    var id = buddy.getIdentity();
    ServerLevel level = player.level();
    BlockPos origin = player.blockPosition().offset(3, 0, 3);
    BlockPos safe = primary instanceof com.valbetor.aibuddy.entity.BuddyDogEntity dog ? dog.findSafePosition(origin, 6) : origin;
    if (safe == null) safe = player.blockPosition().offset(2, 0, 2);
    BuddyFamilyDogEntity mate = new BuddyFamilyDogEntity(ModEntityTypes.BUDDY_FAMILY_DOG, level);
    // Falls back to "Luna" when no non-blank name is stored.
    String mateName = id.familyMateName == null || id.familyMateName.isBlank() ? "Luna" : id.familyMateName;
    mate.setPos(safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D);
    mate.setYRot(player.getYRot() + 180.0F);
    mate.initializeFor(player, mateName);
    // A mate met before comes back with her stored trust and looks.
    var stored = id.familyMateRecall;
    // When a recall state exists, its looks and trust are applied. On a first meeting the dog
    // keeps whatever initializeFor set.
    if (stored != null) {
      mate.setFamilyAppearance(stored.breed, stored.fur, stored.pattern, stored.collar, stored.accessory);
      mate.setFamilyTrustForRecall(stored.trust);
    }
    // On failure the identity is left unchanged, so the mate is not marked introduced.
    if (!level.addFreshEntity(mate)) {
      AIBuddyMod.LOGGER.warn("[Buddy Family] Failed to add family dog entity for {} at {}", player.getScoreboardName(), safe);
      return "I couldn't bring her over safely here. Let's move to a little more open space and try again.";
    }
    id.familyMateIntroduced = true;
    id.familyMateName = mateName;
    syncFamilySnapshot(player, mate);
    BuddyOwnershipRegistry.syncIfBonded(buddy);
    if (primary instanceof com.valbetor.aibuddy.entity.BuddyDogEntity dog) dog.wagTail();
    mate.wagTail(120);
    mate.spawnFamilyHearts(4);
    AIBuddyMod.LOGGER.info("[Buddy Family] Spawned {} for {} at {},{},{}", mateName, player.getScoreboardName(), safe.getX(), safe.getY(), safe.getZ());
    player.sendSystemMessage(Component.literal(mateName + " trots over and sniffs Buddy. She seems friendly."));
    return "Hey! I think she likes us.";
  }

  /**
   * Renames the nearest adult within 96 blocks. The stored mate name is updated only if a Buddy is
   * within 64 blocks, although the later sync looks up the Buddy within 128.
   */
  public static String renameMate(ServerPlayer player, String rawName) {
    BuddyFamilyDogEntity mate = findMate(player, 96);
    if (mate == null) return "She isn't nearby right now.";
    String clean = BuddyIdentity.sanitizeName(rawName);
    if (clean == null) return "Try a shorter, simple name for her.";
    mate.setCustomName(Component.literal(clean));
    mate.setCustomNameVisible(true);
    LivingEntity primary = AIBuddyMod.findBuddyFor(player, 64);
    if (primary instanceof BuddyCompanion buddy) {
      buddy.getIdentity().familyMateName = clean;
      buddy.getIdentity().familyMateIntroduced = true;
      BuddyOwnershipRegistry.syncIfBonded(buddy);
    }
    mate.wagTail(100);
    syncFamilySnapshot(player, mate);
    return clean + " it is. She likes it.";
  }

  /**
   * Reports nothing about puppies when no adult is within 128 blocks, because a missing mate
   * returns first.
   */
  public static String status(ServerPlayer player) {
    BuddyFamilyDogEntity mate = findMate(player, 128);
    if (mate == null) return "No family companion is loaded nearby yet.";
    List<BuddyFamilyDogEntity> puppies = findPuppies(player, 128);
    // Builds text such as "1:Puppy 1 baby, 2:Puppy 2 grown" in ascending order.
    String puppyText = puppies.isEmpty() ? "" : ", puppies=" + puppies.size() + " (" + puppies.stream()
        .map(p -> p.getPuppyOrder() + ":" + p.getDisplayName().getString() + (p.isBaby() ? " baby" : " grown"))
        .reduce((a, b) -> a + ", " + b).orElse("") + ")";
    return mate.getDisplayName().getString() + " — family trust " + mate.getFamilyTrust() + "/3"
        + (mate.isOrderedToSit() ? ", sitting" : ", roaming")
        + puppyText + (mate.isFamilySettled() ? (puppies.isEmpty() ? ", settled and ready for puppies." : ".") : ". Feed her a few times so she settles in.");
  }

  /** Paste-friendly registry/loaded-family sanity line. */
  public static String releaseQaSummary(ServerPlayer player) {
    BuddyCompanion buddy = primaryBuddy(player);
    if (buddy == null) return "WARN family registry unavailable because primary Buddy is not loaded nearby";
    var id = buddy.getIdentity();
    List<BuddyFamilyDogEntity> loaded = findFamilyAnywhere(player);
    int adults = 0, invalidPuppies = 0, duplicateRoles = 0;
    Set<Integer> puppyOrders = new HashSet<>();
    boolean mateSeen = false;
    for (BuddyFamilyDogEntity dog : loaded) {
      if (dog.isFamilyPuppy()) {
        int order = dog.getPuppyOrder();
        // Orders outside 1 to 3 count as invalid. Each repeat of a valid order, and each adult
        // after the first, adds one duplicate.
        if (order < 1 || order > 3) invalidPuppies++;
        else if (!puppyOrders.add(order)) duplicateRoles++;
      } else {
        adults++;
        if (mateSeen) duplicateRoles++;
        mateSeen = true;
      }
    }
    int registryPuppies = 0;
    if (id.familyPuppyRecall != null) for (var state : id.familyPuppyRecall) if (state != null) registryPuppies++;
    // PASS requires at most one adult, no invalid orders and no duplicates. Registry counts are
    // reported but not checked.
    boolean sane = adults <= 1 && invalidPuppies == 0 && duplicateRoles == 0;
    return (sane ? "PASS" : "WARN") + " family loaded=" + loaded.size() + " adult=" + adults
        + " puppies=" + puppyOrders.size() + " registryMate=" + (id.familyMateRecall != null || id.familyMateIntroduced)
        + " registryPuppies=" + registryPuppies + " litterCreated=" + id.familyLitterCreated
        + " litterSize=" + id.familyLitterSize + " duplicateRoles=" + duplicateRoles + " invalidPuppyOrders=" + invalidPuppies;
  }

  /**
   * Looks only in the player's current level, in a 256-block cube centred on the player. It
   * reports at most one adult even if several are loaded, naming the first in list order.
   */
  public static String debugSummary(ServerPlayer player) {
    List<BuddyFamilyDogEntity> dogs = player.level().getEntitiesOfClass(BuddyFamilyDogEntity.class,
        new net.minecraft.world.phys.AABB(player.getX()-128, player.getY()-128, player.getZ()-128,
            player.getX()+128, player.getY()+128, player.getZ()+128), d -> d.isOwnedBy(player));
    BuddyFamilyDogEntity mate = dogs.stream().filter(d -> !d.isFamilyPuppy()).findFirst().orElse(null);
    long puppyCount = dogs.stream().filter(BuddyFamilyDogEntity::isFamilyPuppy).count();
    return "familyDogs=" + dogs.size() + ", adultFamilyDogs=" + (mate == null ? 0 : 1) + ", puppies=" + puppyCount
        + (mate == null ? "" : ", mate=" + mate.getDisplayName().getString()
        + ", trust=" + mate.getFamilyTrust() + "/3");
  }
}
