// Stand-in for Minecraft's ItemStack (not on Maven Central): a count of one item.
package net.minecraft.world.item;

/**
 * Holds only an item and a count, without the extra data a Minecraft ItemStack carries.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        if (this != EMPTY) {
            count += amount;
        }
    }

    public void shrink(int amount) {
        grow(-amount);
    }
}
