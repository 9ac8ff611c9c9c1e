/*
 * Assembles a one-line, pipe-separated snapshot of the player, the world around them and their
 * Buddy, for use as model context. build reads everything from the live player, the optional Buddy
 * and the config in one pass, and countNearbyHostiles supplies the last field. Fields come in a
 * fixed order. Weather, held item, known locations and every Buddy-specific field are left out
 * when they don't apply.
 */
package com.valbetor.aibuddy.ai;

import com.valbetor.aibuddy.BuddyConfig;
import com.valbetor.aibuddy.entity.BuddyCompanion;
import com.valbetor.aibuddy.entity.BuddyIdentity;
import com.valbetor.aibuddy.entity.CompanionForm;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class GroqContextBuilder {
    private GroqContextBuilder() {}

    public static String build(ServerPlayer player, BuddyCompanion buddy, BuddyConfig config) {
        StringBuilder sb = new StringBuilder();
        sb.append("Player: ").append(player.getScoreboardName());
        // The Buddy's own name is used only when a Buddy exists and has one; otherwise the
        // configured name is used.
        sb.append(" | Buddy: ").append(buddy != null && buddy.getIdentity().name != null ? buddy.getIdentity().name : config.buddyName);
        sb.append(" | Dimension: ").append(player.level().dimension().identifier());

        BlockPos pos = player.blockPosition();
        sb.append(" | Pos: ").append(pos.getX()).append(',').append(pos.getY()).append(',').append(pos.getZ());

        String biome = player.level().getBiome(pos).unwrapKey()
                .map(key -> key.identifier().getPath()).orElse("unknown");
        sb.append(" | Biome: ").append(biome);

        // Time of day
        long dayTime = player.level().getOverworldClockTime() % 24000L;
        String timeOfDay;
        if (dayTime < 12000) timeOfDay = "day";
        else if (dayTime < 13800) timeOfDay = "sunset";
        else if (dayTime < 22200) timeOfDay = "night";
        else timeOfDay = "sunrise";
        sb.append(" | Time: ").append(timeOfDay);

        // Weather
        if (player.level().isThundering()) sb.append(" | Weather: thunderstorm");
        else if (player.level().isRaining()) sb.append(" | Weather: rain");

        // Values are rounded to whole numbers; e.g. 17.5 of 20 health becomes 18/20.
        sb.append(" | PlayerHealth: ").append(Math.round(player.getHealth())).append('/')
                .append(Math.round(player.getMaxHealth()));
        sb.append(" | Food: ").append(player.getFoodData().getFoodLevel()).append("/20");
        sb.append(" | Armor: ").append(player.getArmorValue());

        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty()) {
            sb.append(" | Holding: ").append(held.getHoverName().getString());
        }

        if (buddy != null) {
            CompanionForm form = buddy.getForm();
            sb.append(" | BuddyForm: ").append(form.displayName());
            sb.append(" | OwnerAddress: ").append(buddy.getIdentity().addressOwnerAsMaster ? "Master" : "natural");
            sb.append(" | BuddyMode: ").append(buddy.getMode());
            BuddyIdentity id = buddy.getIdentity();
            // Each trait is written as its raw value, followed by a legend giving the 0-4 scale it
            // is measured on.
            sb.append(" | Personality: playful=").append(id.playfulness)
                    .append(" curious=").append(id.curiosity)
                    .append(" brave=").append(id.bravery)
                    .append(" talkative=").append(id.talkativeness)
                    .append(" (0=very low,4=very high)");
            sb.append(" | BondLevel: ").append(id.bondLevel()).append("/4");
            sb.append(" | BuddyHealth: ").append(Math.round(buddy.asEntity().getHealth()))
                    .append('/').append(Math.round(buddy.asEntity().getMaxHealth()));
            sb.append(" | HomeSet: ").append(buddy.getMemory().home != null);
            if (!buddy.getMemory().locations.isEmpty()) {
                sb.append(" | KnownLocations: ").append(String.join(",", buddy.getMemory().locations.keySet()));
            }
            // Self-awareness: let the model describe/act in a form consistent with
            // the body it is actually in right now.
            String flavor = switch (form) {
                case DOG -> "You're in your dog form right now - playful, loyal, expressive, " +
                        "and quick to get excited.";
                case HORSE -> "You're in your horse form right now - calmer and sturdier; " +
                        "your physical animal vocalization is a neigh.";
                case BIRD -> "You're in your bird form right now - bright, observant, " +
                        "and quick; your physical animal vocalization is a chirp.";
            };
            // The switch expression has no default, so any new CompanionForm constant must get a
            // case above before this compiles.
            sb.append(" | FormNote: ").append(flavor);
        } else {
            // With no summoned Buddy, only this marker is added, so the absence is stated rather
            // than implied by missing fields.
            sb.append(" | BuddyMode: none (not summoned)");
        }

        int hostiles = countNearbyHostiles(player, config.scanRadius);
        sb.append(" | NearbyHostileMobs: ").append(hostiles);
        return sb.toString();
    }

    /**
     * Counts living Monster entities in the player's bounding box grown by radius on every side.
     * This is a box, not a sphere, so the corners reach farther than radius; e.g. radius 16 covers
     * about 32.6 blocks across, counting the player's own width.
     */
    private static int countNearbyHostiles(ServerPlayer player, int radius) {
        AABB box = player.getBoundingBox().inflate(radius);
        return player.level().getEntitiesOfClass(Monster.class, box, LivingEntity::isAlive).size();
    }
}
