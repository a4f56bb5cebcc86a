/*
 * Takes one recording through its whole life in a single shared host. @Order fixes the sequence
 * because later tests rely on the id, first segment and stored bytes that earlier ones keep in
 * static fields. A debug cassette first checks the TV's no-signal picture and its live picture. A
 * clip is then recorded over the two-colour scene, its stored file is decoded frame by frame and
 * exported as PNGs. A second segment is recorded over a noise scene and uploaded in chunks, and
 * forged uploads are refused. A relog syncs the tape to the client again, and the TV plays it and
 * releases its textures when replaced or stopped.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.cysatia.client.ClientTapeLibrary;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.*;

/** Recording, upload, storage, sync, TV picture, export and clean-up, played in one host in this order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecordingPipelineTest {
    // NativeImage's ABGR layout: scene red 0xD03020, scene blue 0x2040E0, REC dot 0xE23636
    static final int RED = 0xFF2030D0, BLUE = 0xFFE04020, DOT = 0xFF3636E2;
    /**
     * The order-2 and order-3 tests set these fields and later tests read them, so running a later
     * test on its own leaves them null.
     */
    static HostSession host;
    static UUID id;
    static byte[] firstSegment, stored;

    @BeforeAll
    static void start() throws Exception {
        host = HostSession.start();
        HostSession.writeScene(host.file("flat.png"), false, 0);
        HostSession.writeScene(host.file("noise.png"), true, 1);
        host.run("scene " + host.file("flat.png"));
    }

    @Test
    @Order(1)
    void debugCassetteShowsNoSignalThenTheLivePreview() throws Exception {
        String out = host.run("give vista_camcorders:debug_cassette", "tv insert 0", "tv screenshot " + host.file("a.png"), "status");
        assertTrue(out.contains("source LiveCaptureVideoSource"), out);
        int[] nosig = png(host.file("a.png"));
        // The TV picture is 640 wide, so this index is the pixel at (320, 320). With no signal it
        // holds 0xFF050505, and the top-left 200x80 area must show the NO SIG text.
        assertEquals(0xFF050505, nosig[320 * 640 + 320]);
        assertTrue(count(nosig, 640, 0xFFF4F4F4, 200, 80) > 50, "NO SIG");
        // After two ticks the live capture feeds the TV. x = 100 falls in the red left half of the
        // scene and x = 540 in the blue right half.
        host.run("tick 2", "tv screenshot " + host.file("a.png"));
        int[] live = png(host.file("a.png"));
        assertEquals(RED, live[320 * 640 + 100]);
        assertEquals(BLUE, live[320 * 640 + 540]);
    }

    @Test
    @Order(2)
    void recordingIsCapturedUploadedStoredAndExported() throws Exception {
        // F5 leaves the host in first person, which the order-4 test checks before the relog. The
        // camcorder ends in the off hand and records for about 40 ticks.
        host.run("key F5", "give vista_camcorders:camcorder", "give vista_camcorders:blank_cassette", "click 1 left",
                "click 0 right", "select 0", "swap", "tick 2", "key R", "tick 40", "key R", "tick");
        RecordingData tape = tape();
        id = tape.id();
        // No file has size -1, so await returns as soon as the tape file exists.
        firstSegment = await(-1);
        TapeCodec.DecodedTape video = TapeCodec.decode(firstSegment);
        int n = video.packets().size();
        assertEquals(400, video.width());
        assertEquals(400, video.height());
        // The expected frame count is durationTicks × frameRate / 20, and the packet count may
        // differ from it by up to 2.
        assertEquals(tape.durationTicks() * tape.frameRate() / 20.0, n, 2);
        int[] first = frame(video, 0), last = frame(video, n - 1);
        assertEquals(RED, first[200 * 400 + 100]);
        assertEquals(BLUE, first[200 * 400 + 300]);
        // The REC banner is looked for in the top-left 120x60 corner. In the last frame that whole
        // corner is scene red, which is 120 × 60 = 7200 pixels.
        assertTrue(count(first, 400, DOT, 120, 60) > 0, "REC banner in the first second");
        assertEquals(120 * 60, count(last, 400, RED, 120, 60), "no REC banner later");

        // Export writes one PNG per frame plus metadata.txt into vista_camcorders_exports/<id>,
        // which makes n + 1 files.
        String out = host.run("command camcorder_export");
        Path dir = host.file("vista_camcorders_exports/" + id);
        assertTrue(out.contains("Exported cassette to"), out);
        assertTrue(Files.readString(dir.resolve("metadata.txt")).contains("width=400"));
        assertTrue(Files.readString(dir.resolve("metadata.txt")).contains("frames=" + n));
        try (var files = Files.list(dir)) {
            assertEquals(n + 1, files.count());
        }
        assertArrayEquals(last, png(dir.resolve(String.format("frame_%05d.png", n - 1))));

        // The two exports must fail with the two chat messages checked below. The final select 0
        // and swap put the camcorder back in the off hand for the next tests.
        out = host.run("swap", "command camcorder_export", "creative 2", "select 1", "command camcorder_export",
                "select 0", "swap");
        assertTrue(out.contains("[chat] No cassette available to export"), out);
        assertTrue(out.contains("[chat] Cassette data is not available on this client"), out);
    }

    @Test
    @Order(3)
    void secondSegmentAppendsInChunksAndForgedUploadsAreRefused() throws Exception {
        // The file size from before the second segment lets await wait for the appended version.
        long before = Files.size(file(id));
        host.run("scene " + host.file("noise.png"), "key R", "tick 40", "key R", "tick");
        RecordingData tape = tape();
        stored = await(before);
        // Random noise compresses poorly, so the appended tape exceeds SINGLE_PACKET_LIMIT and
        // must have been uploaded in chunks.
        assertTrue(stored.length > MediaTransfer.SINGLE_PACKET_LIMIT, "went up in chunks");
        TapeCodec.DecodedTape video = TapeCodec.decode(stored), old = TapeCodec.decode(firstSegment);
        int n = video.packets().size(), n1 = old.packets().size();
        assertEquals(tape.durationTicks() * tape.frameRate() / 20.0, n, 2);
        // The first segment's frames are kept, so its last frame decodes the same in the appended
        // tape. The next frame starts the new segment with its own REC banner.
        assertArrayEquals(frame(old, n1 - 1), frame(video, n1 - 1));
        assertTrue(count(frame(video, n1), 400, DOT, 120, 60) > 0, "REC banner again for the new segment");
        // The last frame shows the noise scene, so fewer than 100 of its 160000 pixels match the
        // exact scene red.
        assertTrue(count(frame(video, n - 1), 400, RED, 400, 400) < 100, "noise");

        // Builds a tape that repeats every packet twice, using the loop index as each packet's
        // tick. It is sent below as an invalid upload for the real id.
        List<TapeCodec.FramePacket> twice = new ArrayList<>();
        for (int i = 0; i < 2 * n; i++) {
            TapeCodec.FramePacket p = video.packets().get(i % n);
            twice.add(new TapeCodec.FramePacket(i, p.keyframe(), p.rawLength(), p.compressedData()));
        }
        UUID stranger = UUID.randomUUID();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // stderr is captured so the server's rejection messages can be checked, and it is restored
        // in finally even if a call throws.
        System.setErr(new PrintStream(log, true));
        try {
            // This upload names a tape id the player was never given. It is sent as a network
            // payload and handled during the next tick.
            PacketDistributor.sendToServer(new CamcorderRecordingPayload(stranger, firstSegment, new byte[0]));
            host.run("tick");
            // The doubled tape is applied directly on the server for the real id, and the stored
            // file must stay byte for byte the same.
            CamcorderItem.applyUploadedRecording(host.game.serverPlayer, new CamcorderRecordingPayload(id,
                    TapeCodec.writeEncodedTape(RecordingMode.SP, twice), new byte[0]));
        } finally {
            System.setErr(err);
        }
        assertFalse(Files.exists(file(stranger)));
        assertArrayEquals(stored, Files.readAllBytes(file(id)));
        assertTrue(log.toString().contains("Rejected unauthorized cassette upload from Dev for " + stranger), log.toString());
        assertTrue(log.toString().contains("Rejected invalid cassette video upload from Dev for " + id), log.toString());
    }

    @Test
    @Order(4)
    void relogClearsTheClientAndSyncsStoredTapesAgain() {
        assertEquals(CameraType.FIRST_PERSON, host.game.client.options.getCameraType());
        // relog resets the camera to third person back and empties the client tape library. The
        // stored tape must come back within 40 ticks.
        host.run("relog");
        assertEquals(CameraType.THIRD_PERSON_BACK, host.game.client.options.getCameraType());
        assertNull(ClientTapeLibrary.get(id));
        for (int i = 0; i < 40 && ClientTapeLibrary.get(id) == null; i++) {
            host.run("tick");
        }
        assertArrayEquals(stored, ClientTapeLibrary.get(id));
        // the disconnect dropped the upload authorization: even an earlier, valid version is refused now
        CamcorderItem.applyUploadedRecording(host.game.serverPlayer, new CamcorderRecordingPayload(id, firstSegment, new byte[0]));
        assertEquals(stored.length, file(id).toFile().length());
    }

    @Test
    @Order(5)
    void tvPlaysTheRecordedTapeAndReleasesItsTexture() throws Exception {
        // These actions move the recorded cassette into slot 2 and insert it into the TV, which
        // then plays for five ticks before the screenshot.
        String out = host.run("swap", "click 0 right", "click 2 left", "tv insert 2", "status", "tick 5",
                "tv screenshot " + host.file("tv.png"));
        assertTrue(out.contains("source RecordedTapeVideoSource"), out);
        // Five ticks were run after the insertion, and the playback tick count must match them.
        int tick = host.game.tv.getPlaybackTicks();
        assertEquals(5, tick);

        out = host.run("tv pause", "tv screenshot " + host.file("tvp.png"));
        assertTrue(out.contains("overlay PAUSE"), out);
        TextureManager textures = host.game.client.getTextureManager();
        ResourceLocation texture = host.game.lastTvScreen.texture();
        // Inserting a different slot's item replaces the TV source, after which the old screen
        // texture must be gone from the TextureManager.
        host.run("tv insert 3");
        assertNull(textures.getTexture(texture), "released when replaced");
        host.run("tv insert 2", "tick");
        texture = host.game.lastTvScreen.texture();
        assertNotNull(textures.getTexture(texture));
        // After stop, both the TV's texture and the client's copy of the tape are gone.
        host.run("stop");
        assertNull(textures.getTexture(texture), "released when the TV goes");
        assertNull(ClientTapeLibrary.get(id));
        // the frame of the playback tick, 400x400 on the 400x400 texture: pixel for pixel
        assertArrayEquals(TapeCodec.decode(stored).newPlayback().frameForTick(tick * 30 / 20), png(host.file("tv.png")));
    }

    static RecordingData tape() {
        return host.game.serverPlayer.getOffhandItem().get(CysaTia.CAMCORDER_DATA.get()).loadedTape();
    }

    static Path file(UUID tape) {
        // Points into the world's tape store. PreparedGameDirectoryTest checks the same layout
        // through root/tapes.
        return host.file("saves/world/data/vista_camcorders/tapes/" + tape + ".vtc");
    }

    /** Ticks until the stored tape file exists with another size than before (encoding runs off the main thread). */
    static byte[] await(long before) throws Exception {
        // The loop gives up after 200 ticks even if nothing changed, and the caller's decode or
        // comparison then fails.
        for (int i = 0; i < 200 && (!Files.exists(file(id)) || Files.size(file(id)) == before); i++) {
            host.run("tick");
        }
        return Files.readAllBytes(file(id));
    }

    static int[] frame(TapeCodec.DecodedTape video, int index) {
        // The result is cloned, so the returned pixels stay fixed no matter what the playback
        // object later does with its own array.
        return video.newPlayback().frameForTick(video.packets().get(index).tick()).clone();
    }

    /** A PNG's pixels in NativeImage's ABGR layout. */
    static int[] png(Path file) throws Exception {
        BufferedImage image = ImageIO.read(file.toFile());
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        for (int i = 0; i < argb.length; i++) {
            // Swaps the red and blue bytes and keeps alpha and green. For example, 0xFFD03020
            // becomes 0xFF2030D0, the RED constant.
            argb[i] = argb[i] & 0xFF00FF00 | (argb[i] & 0xFF) << 16 | (argb[i] >> 16) & 0xFF;
        }
        return argb;
    }

    /**
     * Counts exact matches in the rectangle from (0, 0) to (right, bottom), using width as the row
     * stride. For example, right 120 and bottom 60 covers the top-left corner where the REC banner
     * appears.
     */
    static long count(int[] pixels, int width, int colour, int right, int bottom) {
        long n = 0;
        for (int y = 0; y < bottom; y++) {
            for (int x = 0; x < right; x++) {
                n += pixels[y * width + x] == colour ? 1 : 0;
            }
        }
        return n;
    }
}
