// Host stand-in for Minecraft's FluidState: the fluid in a block, tested against fluid tags.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final TagKey<Fluid> tag;

    public FluidState(TagKey<Fluid> tag) {
        this.tag = tag;
    }

    public boolean is(TagKey<Fluid> other) {
        return tag != null && tag.equals(other);
    }

    public boolean isEmpty() {
        return tag == null;
    }
}
