// Stand-in for Minecraft 1.21.1 net.minecraft.world.inventory.Slot: one slot of a container in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int index;

    public Slot(Container container, int index) {
        this.container = container;
        this.index = index;
    }

    public ItemStack getItem() {
        return container.getItem(index);
    }

    public void set(ItemStack stack) {
        container.setItem(index, stack);
        setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public void setChanged() {
        container.setChanged();
    }
}
