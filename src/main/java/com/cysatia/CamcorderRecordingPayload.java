/*
 * Carries one camcorder recording as a single custom network payload: a tape UUID plus its tape
 * bytes and sound bytes. The write method encodes it and the private buffer constructor decodes
 * it, using the same field order.
 */
package com.cysatia;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CamcorderRecordingPayload(UUID tapeId, byte[] tapeData, byte[] soundData) implements CustomPacketPayload {
    public static final Type<CamcorderRecordingPayload> TYPE = new Type<>(CysaTia.id("camcorder_recording"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CamcorderRecordingPayload> STREAM_CODEC = CustomPacketPayload.codec(
            CamcorderRecordingPayload::write,
            CamcorderRecordingPayload::new
    );

    /**
     * Reads the fields in the exact order write emits them. Each array is length-prefixed, and
     * decoding fails if a prefix exceeds MediaTransfer.SINGLE_PACKET_LIMIT.
     */
    private CamcorderRecordingPayload(FriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readByteArray(MediaTransfer.SINGLE_PACKET_LIMIT),
                buffer.readByteArray(MediaTransfer.SINGLE_PACKET_LIMIT)
        );
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeUUID(this.tapeId);
        buffer.writeByteArray(this.tapeData);
        buffer.writeByteArray(this.soundData);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
