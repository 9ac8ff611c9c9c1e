// Host stand-in for Minecraft's PlayerRideableJumping: a mount that takes the rider's jump key.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int jumpPower);

    boolean canJump();

    void handleStartJump(int jumpPower);

    void handleStopJump();

    int getJumpCooldown();
}
