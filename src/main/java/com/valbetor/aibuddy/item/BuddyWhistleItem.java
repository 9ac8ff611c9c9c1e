/*
 * Whistle use on the server. A sneaking use opens the buddy menu for a companion within 64 blocks.
 * A plain use summons or recalls the buddy through AIBuddyMod and reports when he is in another
 * dimension.
 */
package com.valbetor.aibuddy.item;

import com.valbetor.aibuddy.AIBuddyMod;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyDogEntity;
import com.valbetor.aibuddy.ui.BuddyMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BuddyWhistleItem extends Item {
    private static final int COOLDOWN_TICKS = 20;

    public BuddyWhistleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player user, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.PASS;
        if (!(user instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ItemStack stack = user.getItemInHand(hand);
        if (serverPlayer.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        // Set before branching, so sneak and plain uses share one one-second cooldown even when no
        // buddy is found.
        serverPlayer.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);

        if (user.isShiftKeyDown()) {
            LivingEntity buddy = AIBuddyMod.findBuddyFor(serverPlayer, 64.0D);
            if (buddy instanceof BuddyCompanion companion) {
                BuddyMenu.send(serverPlayer, companion);
            } else {
                serverPlayer.sendSystemMessage(Component.literal(AIBuddyMod.CONFIG.chatPrefix + " isn't nearby - right-click the whistle to summon first."));
            }
            return InteractionResult.SUCCESS;
        }

        AIBuddyMod.SummonOutcome outcome = AIBuddyMod.summonOrRecallBuddyChecked(serverPlayer);
        // Looked up after the summon with a wider 128-block radius, so a dog that was just
        // recalled is still found for markOwnerInteraction.
        LivingEntity callable = AIBuddyMod.findBuddyFor(serverPlayer, 128.0D);
        if (callable instanceof BuddyDogEntity dog) {
            dog.markOwnerInteraction();
        }
        // Only the other-dimension outcome gets a message here; every other result returns SUCCESS
        // silently.
        if (outcome.result() == AIBuddyMod.SummonResult.IN_OTHER_DIMENSION) {
            serverPlayer.sendSystemMessage(Component.literal(AIBuddyMod.CONFIG.chatPrefix + " is in a different dimension and can't come to you directly - you'll need to go back through the portal to find him."));
        }
        return InteractionResult.SUCCESS;
    }
}
