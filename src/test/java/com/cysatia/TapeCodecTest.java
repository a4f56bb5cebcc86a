/*
 * Encodes 22 frames of a 400×400 picture that change one block at a time. It then checks keyframe
 * spacing, delta size, decoding and seeking, the rejection of malformed tapes, and which frame
 * rates and tick counts a tape fits.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.*;

import com.cysatia.TapeCodec.DecodedTape;
import com.cysatia.TapeCodec.FramePacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class TapeCodecTest {
    static final RecordingMode SP = RecordingMode.SP;

    @Test
    void keyAndDeltaFramesRoundTripAndMalformedTapesAreRejected() throws Exception {
        List<CapturedVideoFrame> frames = new ArrayList<>();
        int[] pixels = new int[400 * 400];
        Arrays.setAll(pixels, i -> 0xFF000000 | i * 37);
        for (int k = 0; k < 22; k++) {
            if (k > 0) {
                // Cloned so each captured frame keeps its own pixels.
                pixels = pixels.clone();
                int b = k * 101; // one distinct 4x4 block per frame
                // b % 100 is the block column and b / 100 its row: k = 3 gives b = 303, rows 12 to
                // 15 and columns 12 to 15.
                for (int y = 0; y < 4; y++) Arrays.fill(pixels, (b / 100 * 4 + y) * 400 + b % 100 * 4, (b / 100 * 4 + y) * 400 + b % 100 * 4 + 4, 0xFFFFFF00 | k);
            }
            frames.add(new CapturedVideoFrame(k, 400, 400, pixels));
        }
        byte[] bytes = TapeCodec.encode(SP, frames);
        DecodedTape tape = TapeCodec.decode(bytes);
        List<FramePacket> p = tape.packets();
        assertEquals(22, p.size());
        for (int k = 0; k < 22; k++) {
            assertEquals(k % 20 == 0, p.get(k).keyframe(), "keyframe every 20 frames");
            if (k % 20 != 0) assertEquals(2 + 2 + 48, p.get(k).rawLength(), "delta carries only the changed block");
        }
        TapeCodec.Playback playback = tape.newPlayback();
        for (CapturedVideoFrame f : frames) assertArrayEquals(f.pixels(), playback.frameForTick(f.tick()), "tick " + f.tick());
        // Asked for tick 5 after tick 21, playback must go back to keyframe 0 and replay deltas 1
        // to 5.
        assertArrayEquals(frames.get(5).pixels(), playback.frameForTick(5), "seeking back replays from the keyframe");

        byte[] badMagic = bytes.clone();
        badMagic[0] ^= 1;
        FramePacket p1 = p.get(1), p2 = p.get(2);
        // Refused in turn: a flipped first byte, one byte cut off, one byte added, a tape opening
        // on a delta, and ticks running backwards, 5 then 3.
        for (byte[] bad : List.of(badMagic, Arrays.copyOf(bytes, bytes.length - 1), Arrays.copyOf(bytes, bytes.length + 1),
                TapeCodec.writeEncodedTape(SP, p.subList(1, 3)),
                TapeCodec.writeEncodedTape(SP, List.of(p.get(0), new FramePacket(5, false, p1.rawLength(), p1.compressedData()),
                        new FramePacket(3, false, p2.rawLength(), p2.compressedData()))))) {
            assertSame(DecodedTape.EMPTY, TapeCodec.decode(bad));
        }

        // frame ticks 0..21; 10 fps over 18 ticks allows ceil(19*10/20) + 10 + 2 = 22 frames, over 17 ticks only 21
        assertTrue(TapeCodec.isCompatible(tape, SP, 10, 18));
        assertFalse(TapeCodec.isCompatible(tape, SP, 10, 17));
        // Only the first header value differs, 200 instead of 400, and the tape is refused even
        // with ample time.
        assertFalse(TapeCodec.isCompatible(new DecodedTape(200, 400, 4, 20, p), SP, 30, 100));
        // Two packets at the same tick 0 are refused.
        assertFalse(TapeCodec.isCompatible(new DecodedTape(400, 400, 4, 20, List.of(p.get(0), p.get(0))), SP, 30, 100));
    }
}
