/*
 * Checks that a PCM segment round-trips with its start sample, that bad segments are refused, and
 * how a later segment is laid over an earlier track.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TapePcmCodecTest {
    @Test
    void segmentsRoundTripAndInvalidOnesAreRejected() throws Exception {
        byte[] track = TapePcmCodec.encode(3, new short[] {1, -2, Short.MAX_VALUE});
        TapePcmCodec.DecodedPcm pcm = TapePcmCodec.decode(track);
        assertEquals(3, pcm.startSample());
        assertArrayEquals(new short[] {1, -2, Short.MAX_VALUE}, pcm.samples());

        // Encoding throws on empty samples or a negative start, while decoding bad bytes gives the
        // shared EMPTY; merge throws on a bad segment.
        assertThrows(java.io.IOException.class, () -> TapePcmCodec.encode(0, new short[0]));
        assertThrows(java.io.IOException.class, () -> TapePcmCodec.encode(-1, new short[] {1}));
        assertSame(TapePcmCodec.EMPTY, TapePcmCodec.decode(new byte[] {1, 2, 3, 4, 5}));
        assertSame(TapePcmCodec.EMPTY, TapePcmCodec.decode(Arrays.copyOf(track, track.length - 1)));
        assertThrows(java.io.IOException.class, () -> TapePcmCodec.merge(track, new byte[] {1}));
    }

    @Test
    void laterSegmentIsMergedAtItsStartOverTheEarlierTrack() throws Exception {
        byte[] merged = TapePcmCodec.merge(TapePcmCodec.encode(0, new short[] {1, 2, 3, 4}), TapePcmCodec.encode(2, new short[] {7, 8, 9}));
        TapePcmCodec.DecodedPcm pcm = TapePcmCodec.decode(merged);
        assertEquals(0, pcm.startSample());
        // From index 2 on the later samples win, so 3 and 4 give way to 7 and 8, and 9 extends the
        // track.
        assertArrayEquals(new short[] {1, 2, 7, 8, 9}, pcm.samples());
        // With no earlier track, samples before the start are zeros.
        assertArrayEquals(new short[] {0, 0, 5}, TapePcmCodec.decode(TapePcmCodec.merge(null, TapePcmCodec.encode(2, new short[] {5}))).samples());
    }
}
