/*
 * Serializes lists of TapeSoundEvent into a versioned binary track, reads them back, and merges a
 * newly recorded segment into a stored track. encode always writes the current layout: a magic
 * int, version 3 and an event count. Each event then gets a microsecond timestamp, the sound id,
 * an optional clip id, a streaming flag, a source name, volume and pitch. decode also accepts
 * versions 1 and 2 and checks every event with the same validateEvent that encode uses. It returns
 * the shared EMPTY result for any failure instead of throwing, and merge builds on both, decoding,
 * sorting by time and re-encoding.
 */
package com.cysatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

public final class TapeSoundCodec {
    private static final int MAGIC = 0x56435346;
    private static final int VERSION = 3;
    /**
     * Used only to convert version 1 tick timestamps, so 20 ticks become 1,000,000 microseconds.
     */
    private static final long MICROS_PER_TICK = 50_000L;
    /**
     * Lower bound on bytes per event, used only to check the declared count against the buffer
     * length in decode.
     */
    private static final int MIN_EVENT_BYTES = 20;
    private static final int MAX_EVENT_COUNT = 250_000;
    private static final float MAX_VOLUME = 16.0F;
    private static final float MAX_PITCH = 8.0F;
    /**
     * Shared result for empty, unreadable or rejected input; List.of() makes its list immutable.
     */
    public static final DecodedTapeSound EMPTY = new DecodedTapeSound(List.of());

    private TapeSoundCodec() {}

    public static byte[] encode(List<TapeSoundEvent> events) throws IOException {
        // Null or empty input yields a zero-length array rather than a header with count 0, and
        // decode maps that back to EMPTY.
        if (events == null || events.isEmpty()) {
            return new byte[0];
        }
        if (events.size() > MAX_EVENT_COUNT) {
            throw new IOException("Too many recorded sound events");
        }

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(byteStream)) {
            output.writeInt(MAGIC);
            output.writeInt(VERSION);
            output.writeInt(events.size());
            for (TapeSoundEvent event : events) {
                // Validation happens while writing, so one bad event throws and the partly filled
                // buffer is discarded.
                validateEvent(event);
                output.writeLong(event.timelineMicros());
                output.writeUTF(event.soundId().toString());
                writeNullableResourceLocation(output, event.clipId());
                output.writeBoolean(event.streaming());
                // The source is stored as its method_14840 string, and parseSource maps it back on
                // read.
                output.writeUTF(event.source().method_14840());
                output.writeFloat(event.volume());
                output.writeFloat(event.pitch());
            }
        }
        return byteStream.toByteArray();
    }

    public static DecodedTapeSound decode(byte[] data) {
        if (data == null || data.length == 0) {
            return EMPTY;
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            if (input.readInt() != MAGIC) {
                CysaTia.LOGGER.warn("Ignoring tape sound track with unknown magic");
                return EMPTY;
            }
            int version = input.readInt();
            if (version < 1 || version > VERSION) {
                CysaTia.LOGGER.warn("Ignoring tape sound track with unsupported version {}", version);
                return EMPTY;
            }
            int count = input.readInt();
            // A zero or negative count is treated as an empty track, not an error.
            if (count <= 0) {
                return EMPTY;
            }

            // The 12 subtracted bytes are the three header ints, so a 112-byte buffer allows at
            // most (112 - 12) / 20 = 5 events. This keeps a forged count from reserving a huge
            // list below.
            int maximumByLength = Math.max(0, (data.length - 12) / MIN_EVENT_BYTES);
            if (count > MAX_EVENT_COUNT || count > maximumByLength) {
                throw new IOException("Invalid tape sound event count: " + count);
            }

            List<TapeSoundEvent> events = new ArrayList<>(count);
            long previousTimelineMicros = -1L;
            for (int i = 0; i < count; i++) {
                // Version 1 stored game ticks as an int, so tick 40 becomes 40 * 50,000 =
                // 2,000,000 microseconds.
                long timelineMicros = version >= 2 ? input.readLong() : (long) input.readInt() * MICROS_PER_TICK;
                class_2960 soundId = class_2960.method_60654(input.readUTF());
                class_2960 clipId = version >= 3 ? readNullableResourceLocation(input) : null;
                // The short-circuit means no boolean is read for versions 1 and 2, which default
                // to non-streaming.
                boolean streaming = version >= 3 && input.readBoolean();
                class_3419 source = parseSource(input.readUTF());
                float volume = input.readFloat();
                float pitch = input.readFloat();
                TapeSoundEvent event = new TapeSoundEvent(timelineMicros, soundId, clipId, streaming, source, volume, pitch);
                validateEvent(event);
                // Timestamps must be non-decreasing, and equal times are allowed.
                if (timelineMicros < previousTimelineMicros) {
                    throw new IOException("Unordered tape sound timeline");
                }
                events.add(event);
                previousTimelineMicros = timelineMicros;
            }
            // For a ByteArrayInputStream this is the number of unread bytes, so any data after the
            // last event rejects the whole track.
            if (input.available() != 0) {
                throw new IOException("Trailing tape sound data");
            }
            return new DecodedTapeSound(List.copyOf(events));
        } catch (IOException | RuntimeException e) {
            CysaTia.LOGGER.error("Failed to decode stored tape sound track", e);
            return EMPTY;
        }
    }

    public static byte[] merge(byte[] existing, byte[] delta) throws IOException {
        // An absent delta returns a copy of existing, or a zero-length array when existing is
        // null.
        if (delta == null || delta.length == 0) return existing == null ? new byte[0] : existing.clone();
        DecodedTapeSound decodedDelta = decode(delta);
        // Because decode reports failures as EMPTY, both an undecodable delta and one with no
        // events end up here.
        if (decodedDelta.isEmpty()) {
            throw new IOException("Invalid recorded sound segment");
        }

        List<TapeSoundEvent> merged = new ArrayList<>();
        if (existing != null && existing.length > 0) {
            // A stored track that fails to decode contributes no events, so the result then holds
            // only the delta.
            merged.addAll(decode(existing).events());
        }
        merged.addAll(decodedDelta.events());
        // Sorting is needed because decode rejects out-of-order timestamps. List.sort is stable,
        // so events with equal times keep existing before delta.
        merged.sort(Comparator.comparingLong(TapeSoundEvent::timelineMicros));
        // encode revalidates every event and throws if the combined list exceeds MAX_EVENT_COUNT.
        return encode(merged);
    }

    /**
     * Accepts times from 0 and finite volume in [0, 16] and pitch in (0, 8]. clipId may be null
     * and streaming is not checked.
     */
    private static void validateEvent(TapeSoundEvent event) throws IOException {
        if (event == null
                || event.timelineMicros() < 0
                || event.soundId() == null
                || event.source() == null
                || !Float.isFinite(event.volume())
                || event.volume() < 0.0F
                || event.volume() > MAX_VOLUME
                || !Float.isFinite(event.pitch())
                || event.pitch() <= 0.0F
                || event.pitch() > MAX_PITCH) {
            throw new IOException("Invalid recorded sound event");
        }
    }

    /**
     * Writes a presence flag, then the string only when present; readNullableResourceLocation
     * reads them back in the same order.
     */
    private static void writeNullableResourceLocation(DataOutputStream output, @Nullable class_2960 value) throws IOException {
        output.writeBoolean(value != null);
        if (value != null) {
            output.writeUTF(value.toString());
        }
    }

    @Nullable
    private static class_2960 readNullableResourceLocation(DataInputStream input) throws IOException {
        if (!input.readBoolean()) {
            return null;
        }
        return class_2960.method_60654(input.readUTF());
    }

    /**
     * Tries each constant's method_14840 string first, then the constant name upper-cased with
     * Locale.ROOT. Empty or unknown names fall back to field_15245, so an unrecognized source does
     * not reject an event.
     */
    private static class_3419 parseSource(String name) {
        if (name == null || name.isEmpty()) {
            return class_3419.field_15245;
        }
        for (class_3419 source : class_3419.values()) {
            if (source.method_14840().equals(name)) {
                return source;
            }
        }
        try {
            return class_3419.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return class_3419.field_15245;
        }
    }

    /**
     * Wraps the decoded events; decode fills it with an unmodifiable copy from List.copyOf.
     */
    public record DecodedTapeSound(List<TapeSoundEvent> events) {
        public boolean isEmpty() {
            return this.events.isEmpty();
        }
    }
}
