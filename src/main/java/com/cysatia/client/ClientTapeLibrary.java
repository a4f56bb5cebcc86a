/*
 * Keeps tape video bytes and sound-track bytes in two concurrent maps keyed by tape id, so they
 * can be stored and read from different threads. Sound tracks can be replaced, removed or grown by
 * merging deltas into the stored track.
 */
package com.cysatia.client;

import com.cysatia.TapePcmCodec;
import com.cysatia.CysaTia;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/** Client-side cache of synced tape video and sound data keyed by tape id. */
public final class ClientTapeLibrary {
    private static final Map<UUID, byte[]> TAPES = new ConcurrentHashMap<>();
    private static final Map<UUID, byte[]> SOUND_TRACKS = new ConcurrentHashMap<>();

    private ClientTapeLibrary() {
    }

    public static void put(UUID id, byte[] tapeData) {
        // Null ids and empty data are ignored, so an existing entry is never replaced with
        // nothing.
        if (id == null || tapeData == null || tapeData.length == 0) {
            return;
        }
        TAPES.put(id, tapeData);
    }

    public static byte @Nullable[] get(UUID id) {
        if (id == null) {
            return null;
        }
        return TAPES.get(id);
    }

    public static void putSound(UUID id, byte @Nullable[] soundData) {
        if (id == null) {
            return;
        }
        // Null or empty sound data removes the track, unlike put, which ignores it.
        if (soundData == null || soundData.length == 0) {
            SOUND_TRACKS.remove(id);
            return;
        }
        SOUND_TRACKS.put(id, soundData);
    }

    public static byte @Nullable[] getSound(UUID id) {
        if (id == null) {
            return null;
        }
        return SOUND_TRACKS.get(id);
    }

    public static void mergeSound(UUID id, byte @Nullable[] soundDelta) {
        if (id == null || soundDelta == null || soundDelta.length == 0) {
            return;
        }
        try {
            // A missing track is passed to merge as null. If the merge fails, the stored track
            // stays as it was.
            byte[] merged = TapePcmCodec.merge(getSound(id), soundDelta);
            putSound(id, merged);
        } catch (IOException e) {
            CysaTia.LOGGER.error("Failed to merge local cassette sound track for {}", id, e);
        }
    }

    public static void clear() {
        TAPES.clear();
        SOUND_TRACKS.clear();
    }
}
