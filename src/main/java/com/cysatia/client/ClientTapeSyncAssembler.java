/*
 * Feeds media sync chunks into one shared assembler and, once a tape's chunks are complete, hands
 * its id, video and sound to the caller as a single payload.
 */
package com.cysatia.client;

import com.cysatia.CassetteMediaChunkPayload;
import com.cysatia.MediaTransfer;
import com.cysatia.TapeSyncPayload;
import com.cysatia.CysaTia;

import java.io.IOException;
import java.util.function.Consumer;

public final class ClientTapeSyncAssembler {
    private static final MediaTransfer.Assembler ASSEMBLER = new MediaTransfer.Assembler();

    private ClientTapeSyncAssembler() {
    }

    public static void accept(CassetteMediaChunkPayload payload, Consumer<TapeSyncPayload> completedHandler) {
        try {
            // The handler runs inside the try, so an exception it throws is logged as a rejected
            // chunk.
            ASSEMBLER.accept(payload).ifPresent(completed -> completedHandler.accept(new TapeSyncPayload(
                completed.tapeId(),
                completed.videoData(),
                completed.soundData()
            )));
        } catch (IOException | RuntimeException e) {
            CysaTia.LOGGER.error("Rejected invalid cassette media sync chunk", e);
        }
    }

    public static void clear() {
        // Drops any chunks that are partly assembled.
        ASSEMBLER.clear();
    }
}
