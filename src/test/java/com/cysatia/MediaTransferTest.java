/*
 * Tests how MediaTransfer splits a tape's video and sound bytes into chunk payloads, and how its
 * Assembler rebuilds them from chunks that arrive out of order or repeated. The tests also cover
 * the single-packet size check. The Assembler must throw on chunks whose index, count, size or
 * tape id disagree with the transfer. It must also refuse a third unfinished transfer while two
 * are pending.
 */
package com.cysatia;

import static com.cysatia.MediaTransfer.CHUNK_SIZE;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Random;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MediaTransferTest {
    static final UUID TAPE = UUID.randomUUID();

    /**
     * Builds a payload whose data is zero-filled to the given length, for tests where only the
     * geometry matters.
     */
    static CassetteMediaChunkPayload chunk(UUID transfer, UUID tape, int index, int count, int video, int sound, int length) {
        return new CassetteMediaChunkPayload(transfer, tape, index, count, video, sound, new byte[length]);
    }

    @Test
    void videoAndSoundAreSplitIntoChunksAndReassembled() throws Exception {
        byte[] video = new byte[CHUNK_SIZE + 100], sound = new byte[CHUNK_SIZE + 50];
        new Random(1).nextBytes(video);
        new Random(2).nextBytes(sound);
        // Chunking treats the video and the sound as one stream. Here 2 × CHUNK_SIZE + 150 bytes
        // need three chunks.
        int count = MediaTransfer.chunkCount(video.length, sound.length);
        assertEquals(3, count); // boundaries fall inside the video and inside the sound
        MediaTransfer.Assembler assembler = new MediaTransfer.Assembler();
        UUID transfer = UUID.randomUUID();
        MediaTransfer.CompletedTransfer done = null;
        // Chunk 0 arrives twice and out of order. The transfer completes only when index 1, the
        // last one missing, arrives, so done stays null until then.
        for (int index : new int[] {2, 0, 0, 1}) {
            assertNull(done);
            done = assembler.accept(new CassetteMediaChunkPayload(transfer, TAPE, index, count, video.length, sound.length,
                    MediaTransfer.createChunk(video, sound, index))).orElse(null);
        }
        assertEquals(TAPE, done.tapeId());
        assertArrayEquals(video, done.videoData());
        assertArrayEquals(sound, done.soundData());
        // A completed transfer is removed from the assembler.
        assertTrue(assembler.isEmpty());

        assertTrue(MediaTransfer.fitsSinglePacket(MediaTransfer.SINGLE_PACKET_LIMIT - 1, 1));
        assertFalse(MediaTransfer.fitsSinglePacket(MediaTransfer.SINGLE_PACKET_LIMIT, 1));
        // Only totals below SINGLE_PACKET_LIMIT fit in one packet, and an empty pair of arrays is
        // reported as not fitting either.
        assertFalse(MediaTransfer.fitsSinglePacket(0, 0));
    }

    @Test
    void chunksWithWrongGeometryAreRejected() throws Exception {
        MediaTransfer.Assembler assembler = new MediaTransfer.Assembler();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        int video = CHUNK_SIZE, sound = 1; // two chunks: CHUNK_SIZE bytes, then 1 byte
        // The three bad chunks have, in turn, a count that disagrees with the lengths, a wrong
        // length for index 1, and an index past the count. Each one throws, and none of them
        // leaves a pending transfer.
        for (CassetteMediaChunkPayload bad : new CassetteMediaChunkPayload[] {chunk(a, TAPE, 0, 1, video, sound, CHUNK_SIZE),
                chunk(a, TAPE, 1, 2, video, sound, 2), chunk(a, TAPE, 2, 2, video, sound, 1)}) {
            assertThrows(IOException.class, () -> assembler.accept(bad));
        }
        assertTrue(assembler.isEmpty());

        // A valid first chunk returns empty because the transfer is not complete yet.
        assertTrue(assembler.accept(chunk(a, TAPE, 1, 2, video, sound, 1)).isEmpty());
        // Reusing transfer a with a different tape id throws and also discards the chunks already
        // collected for a.
        assertThrows(IOException.class, () -> assembler.accept(chunk(a, UUID.randomUUID(), 0, 2, video, sound, CHUNK_SIZE)));
        assertTrue(assembler.isEmpty(), "a transfer whose metadata changed is dropped");

        assembler.accept(chunk(a, TAPE, 1, 2, video, sound, 1));
        assembler.accept(chunk(b, TAPE, 1, 2, video, sound, 1));
        // With a and b pending, a third transfer id is refused, yet b can still be completed
        // afterwards.
        assertThrows(IOException.class, () -> assembler.accept(chunk(UUID.randomUUID(), TAPE, 1, 2, video, sound, 1)));
        assertTrue(assembler.accept(chunk(b, TAPE, 0, 2, video, sound, CHUNK_SIZE)).isPresent());
    }
}
