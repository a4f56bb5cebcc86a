/*
 * Splits a tape's video and sound bytes into fixed-size chunks and rebuilds them on the receiving
 * side. The two arrays are treated as one stream, video first and then sound, so a chunk can
 * straddle the boundary. Both createChunk and PendingTransfer.complete map chunk index i to offset
 * i times CHUNK_SIZE and split at videoLength. Assembler keys pending transfers by transfer id,
 * checks each chunk's count and length against the declared sizes, allows at most two open
 * transfers and drops any idle for over two minutes. It returns the rebuilt arrays once every
 * chunk index has arrived.
 */
package com.cysatia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class MediaTransfer {
    /** Maximum number of media bytes carried by one chunk packet. */
    public static final int CHUNK_SIZE = 1024 * 1024;

    /** Payloads at or below this size can still use the simpler one-packet path. */
    public static final int SINGLE_PACKET_LIMIT = 1048576;

    /** Upper bound on the combined video and sound size of a chunked transfer, to keep memory use finite. */
    public static final int MAX_TOTAL_BYTES = 536870912;

    /**
     * Counted per Assembler; a chunk for a third new transfer id is rejected while two are
     * pending.
     */
    private static final int MAX_PENDING_TRANSFERS = 2;
    /**
     * A pending transfer with no chunk for longer than this is discarded on the next prune.
     */
    private static final long TRANSFER_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(2L);

    private MediaTransfer() {
    }

    public static int chunkCount(int videoLength, int soundLength) throws IOException {
        int totalLength = checkedTotalLength(videoLength, soundLength);
        // This is ceiling division done in long so the addition cannot overflow. For example,
        // 1,500,000 video plus 700,000 sound bytes gives 2,200,000 bytes and 3 chunks, the last
        // one partial.
        return (int) ((totalLength + CHUNK_SIZE - 1L) / CHUNK_SIZE);
    }

    /**
     * SINGLE_PACKET_LIMIT equals CHUNK_SIZE, so anything that fits here would also be exactly one
     * chunk. An empty total returns false, and the long sum avoids int overflow.
     */
    public static boolean fitsSinglePacket(int videoLength, int soundLength) {
        long totalLength = (long) videoLength + soundLength;
        return totalLength > 0 && totalLength <= SINGLE_PACKET_LIMIT;
    }

    public static byte[] createChunk(byte[] videoData, byte[] soundData, int chunkIndex) {
        int videoLength = videoData.length;
        int soundLength = soundData.length;
        long totalLength = (long) videoLength + soundLength;
        long globalOffset = (long) chunkIndex * CHUNK_SIZE;
        // Only the last chunk is shorter than CHUNK_SIZE. An index at or past the end gives zero
        // or a negative length and is rejected.
        int chunkLength = (int) Math.min(CHUNK_SIZE, totalLength - globalOffset);
        if (chunkLength <= 0) {
            throw new IllegalArgumentException("Invalid cassette media chunk index");
        }

        byte[] chunk = new byte[chunkLength];
        int copied = 0;

        // Continuing the 1,500,000/700,000 example, chunk 1 starts at 1,048,576 and takes the last
        // 451,424 video bytes here.
        if (globalOffset < videoLength) {
            int videoBytes = (int) Math.min(chunkLength, videoLength - globalOffset);
            System.arraycopy(videoData, (int) globalOffset, chunk, 0, videoBytes);
            copied = videoBytes;
        }

        if (copied < chunkLength) {
            // For chunk 1 this is 0, so 597,152 sound bytes fill the rest. Chunk 2 starts at
            // 2,097,152, skips the video branch and reads 102,848 bytes from sound offset 597,152,
            // ending exactly at 700,000.
            int soundOffset = (int) Math.max(0L, globalOffset + copied - videoLength);
            System.arraycopy(soundData, soundOffset, chunk, copied, chunkLength - copied);
        }

        return chunk;
    }

    private static int checkedTotalLength(int videoLength, int soundLength) throws IOException {
        long totalLength = (long) videoLength + soundLength;
        // The sum is checked in long, so two large ints cannot wrap into a small valid-looking
        // total. Negative lengths, an empty transfer and anything over 512 MiB all fail.
        if (videoLength < 0 || soundLength < 0 || totalLength <= 0L || totalLength > MAX_TOTAL_BYTES) {
            throw new IOException("Cassette media transfer is too large or empty: " + totalLength + " bytes");
        }
        // The narrowing is lossless because the total was just bounded by MAX_TOTAL_BYTES.
        return (int) totalLength;
    }

    public record CompletedTransfer(UUID tapeId, byte[] videoData, byte[] soundData) {
    }

    /**
     * Reassembles chunked media transfers while keeping pending state bounded.
     * The caller owns packet ordering; this class only validates geometry, limits pending state,
     * removes stale or mismatched transfers, and copies the data into final arrays on completion.
     */
    public static final class Assembler {
        /**
         * Entries are removed on completion, metadata mismatch, clear or timeout.
         */
        private final Map<UUID, PendingTransfer> pendingTransfers = new HashMap<>();

        public Optional<CompletedTransfer> accept(CassetteMediaChunkPayload payload) throws IOException {
            long now = System.nanoTime();
            // Pruning first means stale transfers no longer count toward the pending limit before
            // this chunk is checked.
            prune(now);
            // Validation runs before any lookup, so a malformed chunk never creates pending state.
            validatePayload(payload);

            PendingTransfer pending = pendingTransfers.get(payload.transferId());
            if (pending == null) {
                if (pendingTransfers.size() >= MAX_PENDING_TRANSFERS) {
                    throw new IOException("Too many pending cassette media transfers");
                }
                // The first chunk to arrive fixes the transfer's tape id and sizes, whatever its
                // index.
                pending = new PendingTransfer(payload, now);
                pendingTransfers.put(payload.transferId(), pending);
            } else if (!pending.matches(payload)) {
                // A mismatch discards everything received so far for this id before throwing, so a
                // later chunk with the same id starts a new transfer.
                pendingTransfers.remove(payload.transferId());
                throw new IOException("Cassette media transfer metadata changed mid-transfer");
            }

            pending.accept(payload, now);
            if (!pending.isComplete()) {
                return Optional.empty();
            }

            // The entry is removed before assembly, so the id is free again even if more chunks
            // for it arrive later.
            pendingTransfers.remove(payload.transferId());
            return Optional.of(pending.complete());
        }

        public void prune() {
            prune(System.nanoTime());
        }

        public void clear() {
            pendingTransfers.clear();
        }

        public boolean isEmpty() {
            return pendingTransfers.isEmpty();
        }

        private void prune(long now) {
            // Subtracting first keeps the comparison correct, because System.nanoTime has an
            // arbitrary origin and only differences between its values are meaningful.
            pendingTransfers.entrySet().removeIf(entry -> now - entry.getValue().lastActivityNanos > TRANSFER_TIMEOUT_NANOS);
        }

        private static void validatePayload(CassetteMediaChunkPayload payload) throws IOException {
            if (payload == null || payload.transferId() == null || payload.tapeId() == null || payload.chunkData() == null) {
                throw new IOException("Incomplete cassette media chunk");
            }
            // chunkCount also throws for negative, empty or oversized lengths, so the checks below
            // only see valid totals.
            int expectedCount = chunkCount(payload.videoLength(), payload.soundLength());
            if (payload.chunkCount() != expectedCount || payload.chunkIndex() < 0 || payload.chunkIndex() >= expectedCount) {
                throw new IOException("Invalid cassette media chunk index or count");
            }
            int totalLength = checkedTotalLength(payload.videoLength(), payload.soundLength());
            long offset = (long) payload.chunkIndex() * CHUNK_SIZE;
            // Every chunk except the last must be exactly CHUNK_SIZE long. For a total of
            // 2,200,000 bytes, index 2 must carry 102,848 bytes.
            int expectedLength = (int) Math.min(CHUNK_SIZE, totalLength - offset);
            if (payload.chunkData().length != expectedLength) {
                throw new IOException("Invalid cassette media chunk length");
            }
        }
    }

    /**
     * Collects the chunks of one transfer by index until every slot is filled.
     */
    private static final class PendingTransfer {
        private final UUID tapeId;
        private final int chunkCount;
        private final int videoLength;
        private final int soundLength;
        /**
         * There is one slot per chunk index, and a slot stays null until that chunk arrives.
         */
        private final byte[][] chunks;
        private int receivedCount;
        private long lastActivityNanos;

        private PendingTransfer(CassetteMediaChunkPayload payload, long now) {
            this.tapeId = payload.tapeId();
            this.chunkCount = payload.chunkCount();
            this.videoLength = payload.videoLength();
            this.soundLength = payload.soundLength();
            this.chunks = new byte[payload.chunkCount()][];
            this.lastActivityNanos = now;
        }

        private boolean matches(CassetteMediaChunkPayload payload) {
            return tapeId.equals(payload.tapeId())
                    && chunkCount == payload.chunkCount()
                    && videoLength == payload.videoLength()
                    && soundLength == payload.soundLength();
        }

        /**
         * A duplicate chunk still counts as activity and refreshes the timeout, but it keeps the
         * first data and does not raise receivedCount.
         */
        private void accept(CassetteMediaChunkPayload payload, long now) {
            lastActivityNanos = now;
            int chunkIndex = payload.chunkIndex();
            if (chunks[chunkIndex] != null) {
                return;
            }
            chunks[chunkIndex] = payload.chunkData();
            receivedCount++;
        }

        /**
         * Duplicates never increment receivedCount, so reaching chunkCount means every slot is
         * non-null when complete runs.
         */
        private boolean isComplete() {
            return receivedCount == chunkCount;
        }

        private CompletedTransfer complete() {
            byte[] videoData = new byte[videoLength];
            byte[] soundData = new byte[soundLength];

            for (int chunkIndex = 0; chunkIndex < chunks.length; chunkIndex++) {
                byte[] chunk = chunks[chunkIndex];
                long globalOffset = (long) chunkIndex * CHUNK_SIZE;
                int copied = 0;

                // This mirrors the split in createChunk: the video part comes from the chunk's
                // start and the rest goes to sound at the matching offset.
                if (globalOffset < videoLength) {
                    int videoBytes = (int) Math.min(chunk.length, videoLength - globalOffset);
                    System.arraycopy(chunk, 0, videoData, (int) globalOffset, videoBytes);
                    copied = videoBytes;
                }

                if (copied < chunk.length) {
                    int soundOffset = (int) Math.max(0L, globalOffset + copied - videoLength);
                    System.arraycopy(chunk, copied, soundData, soundOffset, chunk.length - copied);
                }

                // Release each received chunk as soon as it has been copied into the final arrays.
                chunks[chunkIndex] = null;
            }

            return new CompletedTransfer(tapeId, videoData, soundData);
        }
    }
}
