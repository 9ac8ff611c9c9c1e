// Host stand-in for Minecraft's SynchedEntityData: an entity's synched values by slot; a change tells the entity.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Entity entity, Map<Integer, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /** A new slot id for the class, after the ids its superclasses took. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner,
            EntityDataSerializer<T> serializer) {
        Integer next = NEXT_IDS.get(owner);
        if (next == null) {
            next = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (NEXT_IDS.containsKey(c)) {
                    next = NEXT_IDS.get(c);
                    break;
                }
            }
        }
        // This stub sets no upper bound on slot ids, unlike Minecraft, which throws once an id
        // would pass 254.
        NEXT_IDS.put(owner, next + 1);
        return new EntityDataAccessor<>(next, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Synched data slot " + accessor.id() + " not defined for " + entity);
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Synched data slot " + accessor.id() + " not defined for " + entity);
        }
        if (!Objects.equals(values.get(accessor.id()), value)) {
            values.put(accessor.id(), accessor.serializer().copy(value));
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate synched data slot " + accessor.id() + " for " + entity);
            }
            values.put(accessor.id(), value);
            return this;
        }

        /**
         * Minecraft refuses to build while a slot id below the highest is undefined; this stub
         * builds anyway.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values);
        }
    }
}
