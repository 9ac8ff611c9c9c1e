// Host stand-in for Minecraft's EntityDataSerializers: the value kinds synched entity data uses.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = value -> value;
    public static final EntityDataSerializer<Boolean> BOOLEAN = value -> value;
    public static final EntityDataSerializer<Float> FLOAT = value -> value;

    private EntityDataSerializers() {
    }
}
