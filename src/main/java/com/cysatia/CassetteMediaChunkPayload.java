/*
 * Describes one chunk of a cassette's media, split up for transfer. Each payload names its
 * transfer and tape, gives its index among chunkCount chunks and the total video and sound
 * lengths, and carries one slice of bytes. The write method and the private buffer constructor
 * mirror each other field for field, so any added field must go into both at the same position.
 */
package com.cysatia;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CassetteMediaChunkPayload(UUID transferId,
                                        UUID tapeId,
                                        int chunkIndex,
                                        int chunkCount,
                                        int videoLength,
                                        int soundLength,
                                        byte[] chunkData) implements CustomPacketPayload {
    /**
     * This identifier is the key under which this payload type is registered and matched.
     */
    public static final Type<CassetteMediaChunkPayload> TYPE = new Type<>(CysaTia.id("cassette_media_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CassetteMediaChunkPayload> STREAM_CODEC = CustomPacketPayload.codec(
            CassetteMediaChunkPayload::write,
            CassetteMediaChunkPayload::new
    );

    /**
     * The four integers travel as VarInts, so small non-negative values take fewer bytes.
     * chunkData is length-prefixed, and decoding fails when its declared length exceeds
     * MediaTransfer.CHUNK_SIZE.
     */
    private CassetteMediaChunkPayload(FriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readByteArray(MediaTransfer.CHUNK_SIZE)
        );
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeUUID(transferId);
        buffer.writeUUID(tapeId);
        buffer.writeVarInt(chunkIndex);
        buffer.writeVarInt(chunkCount);
        buffer.writeVarInt(videoLength);
        buffer.writeVarInt(soundLength);
        buffer.writeByteArray(chunkData);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
