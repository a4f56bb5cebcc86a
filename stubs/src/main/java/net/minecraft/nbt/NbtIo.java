// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.NbtIo: reads a gzip-compressed NBT file (root compound).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * The accounter is ignored, so no byte quota is charged; depth is capped at a fixed 512 in
     * readPayload instead.
     */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream file = Files.newInputStream(path);
             DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(file)))) {
            if (input.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            input.readUTF();
            return (CompoundTag) readPayload(input, Tag.TAG_COMPOUND, 0);
        }
    }

    private static Object readPayload(DataInput input, int type, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT tree is too deep");
        }
        switch (type) {
            // Payloads come back as plain Java values such as Byte, String or int[], not the Tag
            // subclasses Minecraft builds.
            case Tag.TAG_BYTE: return input.readByte();
            case Tag.TAG_SHORT: return input.readShort();
            case Tag.TAG_INT: return input.readInt();
            case Tag.TAG_LONG: return input.readLong();
            case Tag.TAG_FLOAT: return input.readFloat();
            case Tag.TAG_DOUBLE: return input.readDouble();
            case Tag.TAG_BYTE_ARRAY: {
                byte[] bytes = new byte[checkedLength(input.readInt())];
                input.readFully(bytes);
                return bytes;
            }
            case Tag.TAG_STRING: return input.readUTF();
            case Tag.TAG_LIST: {
                int elementType = input.readByte();
                int size = checkedLength(input.readInt());
                ListTag list = new ListTag(elementType);
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(input, elementType, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int childType = input.readByte(); childType != Tag.TAG_END; childType = input.readByte()) {
                    String name = input.readUTF();
                    compound.put(name, readPayload(input, childType, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] ints = new int[checkedLength(input.readInt())];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = input.readInt();
                }
                return ints;
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] longs = new long[checkedLength(input.readInt())];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = input.readLong();
                }
                return longs;
            }
            default: throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static int checkedLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }
}
