// Host stand-in for Minecraft's InteractionResult: the outcome of using an item or clicking an entity.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
