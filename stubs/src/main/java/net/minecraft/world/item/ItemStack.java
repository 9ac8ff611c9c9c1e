// Host stand-in for Minecraft's ItemStack: a count of one item kind.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/**
 * Minecraft reads the maximum stack size from the stack's data components, so one stack of an item
 * can differ from another; this stub always uses the item's default.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = taken <= 0 ? EMPTY : new ItemStack(item, taken);
        shrink(taken);
        return part;
    }

    /**
     * Minecraft gives a custom name when one is set and otherwise the item's translatable name;
     * this stub always gives the item's plain name as literal text.
     */
    public Component getHoverName() {
        return Component.literal(item.getName());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
