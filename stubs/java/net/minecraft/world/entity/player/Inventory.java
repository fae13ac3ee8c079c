// Stand-in for Minecraft's Inventory (not on Maven Central): a player's 36 main slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    // Every item the host registers stacks to 64.
    private static final int MAX_STACK_SIZE = 64;
    /**
     * Minecraft's inventory also holds four armor slots and an offhand, making 41.
     */
    private final ItemStack[] slots = new ItemStack[36];

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Puts the stack into matching stacks, then empty slots; false when some of it did not fit (left in the stack). */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < slots.length && !stack.isEmpty(); slot++) {
                ItemStack held = slots[slot];
                if (pass == 0 ? !held.isEmpty() && held.is(stack.getItem()) : held.isEmpty()) {
                    if (held.isEmpty()) {
                        held = new ItemStack(stack.getItem(), 0);
                        slots[slot] = held;
                    }
                    int moved = Math.min(stack.getCount(), MAX_STACK_SIZE - held.getCount());
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }

    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : slots) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }
}
