// Host stand-in for Minecraft's EntityReference: an entity held by UUID and looked up in the level when needed.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Only the UUID is kept, so each look-up searches the level again; Minecraft's class also keeps
 * the entity it was made from.
 */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID());
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean matches(Entity entity) {
        return entity != null && uuid.equals(entity.getUUID());
    }

    public static LivingEntity getLivingEntity(EntityReference<? extends LivingEntity> reference, Level level) {
        return reference != null && reference.lookUp(level) instanceof LivingEntity living ? living : null;
    }

    private Entity lookUp(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity found = serverLevel.getEntity(uuid);
        if (found == null && serverLevel.getServer() != null) {
            found = serverLevel.getServer().getPlayerList().getPlayer(uuid);
        }
        return found;
    }
}
