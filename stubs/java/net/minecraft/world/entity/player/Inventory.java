// Stand-in for Minecraft's Inventory (not on Maven Central): a player's 36 main slots, 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private final ItemStack[] slots = new ItemStack[INVENTORY_SIZE + 5];
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    /** Puts the stack into matching stacks, then empty main slots; false when some of it did not fit (left in the stack). */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
                ItemStack held = slots[slot];
                if (pass == 0 ? !held.isEmpty() && held.is(stack.getItem()) : held.isEmpty()) {
                    if (held.isEmpty()) {
                        held = new ItemStack(stack.getItem(), 0);
                        slots[slot] = held;
                    }
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - held.getCount());
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }

    public int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (ItemStack stack : slots) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    public void clearContent() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }
}
