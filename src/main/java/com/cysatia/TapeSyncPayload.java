/*
 * Carries one tape's id with its video and sound bytes from the server to a client. It is written
 * as a UUID followed by two length-prefixed byte arrays.
 */
package com.cysatia;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TapeSyncPayload(UUID tapeId, byte[] tapeData, byte[] soundData) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TapeSyncPayload> TYPE = new CustomPacketPayload.Type<>(CysaTia.id("tape_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TapeSyncPayload> STREAM_CODEC =
        CustomPacketPayload.codec(TapeSyncPayload::write, TapeSyncPayload::new);

    private TapeSyncPayload(FriendlyByteBuf buffer) {
        // Fields must be read in the order write() puts them. Each array is capped at
        // MediaTransfer.SINGLE_PACKET_LIMIT, and a longer one fails to decode.
        this(buffer.readUUID(), buffer.readByteArray(MediaTransfer.SINGLE_PACKET_LIMIT), buffer.readByteArray(MediaTransfer.SINGLE_PACKET_LIMIT));
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeUUID(tapeId);
        // Writing sets no cap, so arrays over the read limit are rejected only by the receiver.
        buffer.writeByteArray(tapeData);
        buffer.writeByteArray(soundData);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
