// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.ListTag: an NBT list of one element type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Object> elements = new ArrayList<>();
    private final int elementType;

    public ListTag(int elementType) {
        this.elementType = elementType;
    }

    /**
     * Accepts anything; Minecraft's add refuses tags unlike the list's element type.
     */
    public void add(Object element) {
        elements.add(element);
    }

    public int getElementType() {
        return elementType;
    }

    public int size() {
        return elements.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
