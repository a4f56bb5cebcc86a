// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.player.Inventory: 36 slots (0-8 the hotbar), 4 armour
// slots and the off hand as slot 40; the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    public int selected;
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    public ItemStack getSelected() {
        return getItem(selected);
    }

    public void swapPaint(double direction) {
        int step = (int) Math.signum(direction);
        selected = Math.floorMod(selected - step, 9);
    }

    /**
     * Merges into matching slots 0 to 35 in index order, then fills empty ones; Minecraft first
     * tries the selected slot and the off hand.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            ItemStack existing = slots[slot];
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(Math.max(0, moved));
                stack.shrink(Math.max(0, moved));
            }
        }
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            if (slots[slot].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots[slot] = stack.copyWithCount(moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}
