// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.CompoundTag: named NBT values (payloads kept as Java values).
package net.minecraft.nbt;

import net.minecraft.core.UUIDUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean contains(String key, int type) {
        // Only an exact type match counts here; Minecraft's contains also accepts any numeric tag
        // when the type asked for is 99.
        return values.containsKey(key) && Tag.typeOf(values.get(key)) == type;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag list && (list.getElementType() == elementType || list.size() == 0)
                ? list : new ListTag(elementType);
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] ints && ints.length == 4;
    }

    public UUID getUUID(String key) {
        return UUIDUtil.uuidFromIntArray((int[]) values.get(key));
    }

    public byte[] getByteArray(String key) {
        return values.get(key) instanceof byte[] bytes ? bytes : new byte[0];
    }
}
