// Host stand-in for Minecraft's Item: a named item kind.
package net.minecraft.world.item;

public class Item {
    private final String id;

    Item(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
