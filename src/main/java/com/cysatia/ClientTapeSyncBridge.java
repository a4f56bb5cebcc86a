/*
 * Static hand-off points that route tape sync and media chunk payloads to handlers installed
 * later. Until install or installChunkHandler is called, payloads go to no-op consumers and are
 * dropped.
 */
package com.cysatia;

import java.util.Objects;
import java.util.function.Consumer;

public final class ClientTapeSyncBridge {
    private static Consumer<TapeSyncPayload> handler = payload -> {
    };
    private static Consumer<CassetteMediaChunkPayload> chunkHandler = payload -> {
    };

    private ClientTapeSyncBridge() {
    }

    public static void install(Consumer<TapeSyncPayload> newHandler) {
        // Null is rejected with NullPointerException, so handle always has a consumer to call.
        handler = Objects.requireNonNull(newHandler);
    }

    public static void installChunkHandler(Consumer<CassetteMediaChunkPayload> newHandler) {
        chunkHandler = Objects.requireNonNull(newHandler);
    }

    public static void handle(TapeSyncPayload payload) {
        handler.accept(payload);
    }

    public static void handleChunk(CassetteMediaChunkPayload payload) {
        chunkHandler.accept(payload);
    }
}
