// Stand-in for Minecraft 1.21.1 net.minecraft.core.UUIDUtil: UUID codecs (four ints, as Minecraft stores them;
// two longs on the wire).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.util.List;
import java.util.UUID;

public final class UUIDUtil {
    /**
     * A value that is not four ints makes decoding throw here; Minecraft's codec reads an int
     * stream and returns an error result instead.
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().xmap(UUIDUtil::fromInts, UUIDUtil::toInts);
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buffer, uuid) -> {
        buffer.writeLong(uuid.getMostSignificantBits());
        buffer.writeLong(uuid.getLeastSignificantBits());
    }, buffer -> new UUID(buffer.readLong(), buffer.readLong()));

    private UUIDUtil() {
    }

    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    private static UUID fromInts(List<Integer> ints) {
        if (ints.size() != 4) {
            throw new IllegalArgumentException("UUID needs four ints, got " + ints.size());
        }
        return uuidFromIntArray(new int[] {ints.get(0), ints.get(1), ints.get(2), ints.get(3)});
    }

    private static List<Integer> toInts(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return List.of((int) (most >> 32), (int) most, (int) (least >> 32), (int) least);
    }
}
