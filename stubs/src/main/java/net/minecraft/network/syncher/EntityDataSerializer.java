// Host stand-in for Minecraft's EntityDataSerializer: the kind of value a synched data slot holds.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A value safe to hand to the other side; immutable values are their own copy. */
    T copy(T value);
}
