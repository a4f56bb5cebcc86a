/*
 * Network payload that carries one camcorder control action, written to the wire as the enum
 * ordinal in a variable-length int.
 */
package com.cysatia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CamcorderControlPayload(Action action) implements CustomPacketPayload {
    public static final Type<CamcorderControlPayload> TYPE = new Type<>(CysaTia.id("camcorder_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CamcorderControlPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(Action::fromOrdinal, Enum::ordinal),
            CamcorderControlPayload::action,
            CamcorderControlPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The ordinal is the wire value, so reordering or inserting constants changes what existing
     * senders and receivers mean by each number.
     */
    public enum Action {
        TOGGLE_RECORD,
        CYCLE_MODE;

        public static Action fromOrdinal(int ordinal) {
            Action[] values = values();
            // Out-of-range ordinals decode to TOGGLE_RECORD instead of throwing, so 5 or -1 both
            // arrive as TOGGLE_RECORD.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : TOGGLE_RECORD;
        }
    }
}
