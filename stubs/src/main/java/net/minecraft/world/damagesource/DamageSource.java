// Host stand-in for Minecraft's DamageSource: what hurt an entity (a message id) and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    /** The entity responsible, or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + (causingEntity != null ? ", " + causingEntity : "") + ")";
    }
}
