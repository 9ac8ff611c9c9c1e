// Host stand-in for Minecraft's Items: the item kinds the mod names (and air, the item of an empty stack).
package net.minecraft.world.item;

/**
 * Minecraft's Items holds every item of the game; this stub defines only the ones listed here, so
 * naming any other item will not compile against it.
 */
public class Items {
    public static final Item AIR = new Item("minecraft:air");
    public static final Item BEEF = new Item("minecraft:beef");
    public static final Item BONE = new Item("minecraft:bone");
    public static final Item BOOKSHELF = new Item("minecraft:bookshelf");
    public static final Item CHICKEN = new Item("minecraft:chicken");
    public static final Item COBBLESTONE = new Item("minecraft:cobblestone");
    public static final Item COOKED_BEEF = new Item("minecraft:cooked_beef");
    public static final Item COOKED_CHICKEN = new Item("minecraft:cooked_chicken");
    public static final Item COOKED_MUTTON = new Item("minecraft:cooked_mutton");
    public static final Item COOKED_PORKCHOP = new Item("minecraft:cooked_porkchop");
    public static final Item COOKED_RABBIT = new Item("minecraft:cooked_rabbit");
    public static final Item EMERALD = new Item("minecraft:emerald");
    public static final Item GLASS = new Item("minecraft:glass");
    public static final Item GLASS_PANE = new Item("minecraft:glass_pane");
    public static final Item GOLD_NUGGET = new Item("minecraft:gold_nugget");
    public static final Item HAY_BLOCK = new Item("minecraft:hay_block");
    public static final Item IRON_NUGGET = new Item("minecraft:iron_nugget");
    public static final Item MUTTON = new Item("minecraft:mutton");
    public static final Item OAK_DOOR = new Item("minecraft:oak_door");
    public static final Item OAK_FENCE = new Item("minecraft:oak_fence");
    public static final Item OAK_PLANKS = new Item("minecraft:oak_planks");
    public static final Item PORKCHOP = new Item("minecraft:porkchop");
    public static final Item RABBIT = new Item("minecraft:rabbit");
    public static final Item ROTTEN_FLESH = new Item("minecraft:rotten_flesh");
    public static final Item STRING = new Item("minecraft:string");
    public static final Item TORCH = new Item("minecraft:torch");
    public static final Item WHITE_CARPET = new Item("minecraft:white_carpet");
}
