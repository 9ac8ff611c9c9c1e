/*
 * Server-side fetch throw for the buddy ball. On use it checks the cooldown and finds the player's
 * buddy within 64 blocks, which must be a dog not already fetching. It then launches a fresh ball
 * as a dropped item and hands it to the dog's fetch routine. Only after the dog accepts does the
 * throw cost anything: the cooldown starts, the held ball is consumed and every remaining ball
 * stack is cleared. Static helpers count a player's balls or bring one onto the hotbar with a chat
 * reply.
 */
package com.valbetor.aibuddy.item;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.entity.BuddyDogEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BuddyBallItem extends Item {
    /**
     * Ticks between throws, about 0.6 seconds at 20 ticks per second.
     */
    private static final int THROW_COOLDOWN_TICKS = 12;

    public BuddyBallItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player user, InteractionHand hand) {
        // Only the server spawns the ball and drives the dog; the client just passes.
        if (level.isClientSide()) return InteractionResult.PASS;
        if (!(level instanceof ServerLevel serverLevel) || !(user instanceof ServerPlayer player)) return InteractionResult.PASS;
        ItemStack stack = user.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;

        LivingEntity buddy = AIBuddyMod.findBuddyFor(player, 64.0D);
        if (buddy == null) {
            player.sendSystemMessage(Component.literal("Give the sad dog his favorite ball first. After you're bonded, right-click the air to throw it."));
            return InteractionResult.SUCCESS;
        }
        // Any buddy that isn't a BuddyDogEntity gets a hint instead of a throw.
        if (!(buddy instanceof BuddyDogEntity dog)) {
            player.sendSystemMessage(Component.literal("Buddy needs paws for fetch. Say \"dog\" while looking at him first."));
            return InteractionResult.SUCCESS;
        }
        if (dog.isFetchingBall()) {
            player.sendSystemMessage(Component.literal("Buddy is still bringing the ball back!"));
            return InteractionResult.SUCCESS;
        }

        // The ball starts 0.65 blocks ahead of the eyes and 0.15 lower. Its speed is 1.25 along
        // the look plus a fifth of the player's own motion, with 0.16 extra lift. Standing still
        // and looking level along +X gives (1.25, 0.16, 0).
        Vec3 look = player.getLookAngle().normalize();
        Vec3 spawn = player.getEyePosition().add(look.scale(0.65));
        ItemEntity thrown = new ItemEntity(serverLevel, spawn.x, spawn.y - 0.15, spawn.z, new ItemStack(ModItems.BUDDY_BALL));
        Vec3 velocity = look.scale(1.25D).add(player.getDeltaMovement().scale(0.2D));
        thrown.setDeltaMovement(velocity.x, velocity.y + 0.16D, velocity.z);
        // If the level refuses the entity nothing has been spent yet, so the player keeps the ball
        // and no cooldown starts.
        if (!serverLevel.addFreshEntity(thrown)) return InteractionResult.PASS;

        // When the dog declines, the spawned ball is removed so no extra copy stays in the world.
        if (!dog.startFetch(thrown, player)) {
            thrown.discard();
            return InteractionResult.PASS;
        }

        player.getCooldowns().addCooldown(stack, THROW_COOLDOWN_TICKS);
        stack.shrink(1);
        // This runs after the shrink, so any balls still left in any slot are deleted and
        // reported. With a single ball held the count is zero and no message is sent.
        int removedDuplicates = removeLegacyDuplicateBalls(player);
        if (removedDuplicates > 0) {
            player.sendSystemMessage(Component.literal("Cleaned up " + removedDuplicates + " duplicate Buddy Ball" + (removedDuplicates == 1 ? "" : "s") + " left by the older fetch build."));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns the buddy's chat reply and acts on the first ball stack in slot order. A ball
     * already in slots 0-8, the hotbar, is only reported, as a 1-based slot. Otherwise it swaps
     * into the first empty hotbar slot, or slot 8 when all are full. Example: a ball in slot 20
     * with a full hotbar swaps with slot 8, and the reply says slot 9.
     */
    public static String locateInOwnerInventory(ServerPlayer owner) {
        if (owner == null) return "I can't find the ball right now.";
        Inventory inv = owner.getInventory();
        int sourceSlot = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == ModItems.BUDDY_BALL) {
                sourceSlot = i;
                break;
            }
        }
        if (sourceSlot < 0) {
            return "I don't see my ball in your inventory. If it was lost during fetch, use the whistle and I'll recover what I can.";
        }
        if (sourceSlot < 9) {
            return "There it is! My ball is already on your hotbar in slot " + (sourceSlot + 1) + ".";
        }
        int target = -1;
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).isEmpty()) {
                target = i;
                break;
            }
        }
        if (target < 0) target = 8;
        ItemStack ball = inv.getItem(sourceSlot);
        ItemStack displaced = inv.getItem(target);
        inv.setItem(target, ball);
        inv.setItem(sourceSlot, displaced);
        return "Found it! I moved my ball to hotbar slot " + (target + 1) + ".";
    }

    /**
     * Sums the counts of every ball stack in all slots; a null owner counts as zero.
     */
    public static int countInOwnerInventory(ServerPlayer owner) {
        if (owner == null) return 0;
        int total = 0;
        Inventory inv = owner.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == ModItems.BUDDY_BALL) {
                total += s.getCount();
            }
        }
        return total;
    }

    /**
     * Empties every ball stack in the inventory and returns how many items were removed.
     */
    private static int removeLegacyDuplicateBalls(ServerPlayer player) {
        int removed = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == ModItems.BUDDY_BALL) {
                removed += s.getCount();
                s.shrink(s.getCount());
            }
        }
        return removed;
    }
}
