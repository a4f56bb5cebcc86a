/*
 * Builds a game directory by hand before the host starts. It holds a gzip NBT file in the legacy
 * format, containing one tape, one voice clip and one sound-event blob, plus a client config with
 * show_osd off. One test checks that the server split the legacy file into separate files, wrote
 * an import marker and synced the bytes to the client. The same test checks how the import behaves
 * when it runs again with or without the marker. The other test records a short clip and checks
 * that its stored frames have no OSD pixels. Both tests share the one Game built in start.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import com.cysatia.client.ClientTapeLibrary;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.Game;

/** A host started on files written first: a legacy vista_camcorders_tapes.dat (read when the server starts) and
 * show_osd = false, so it is built here by hand rather than by HostSession. */
class PreparedGameDirectoryTest {
    static final UUID TAPE = UUID.randomUUID(), VOICE = UUID.randomUUID();
    static Path directory, root;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        directory = Files.createTempDirectory("vista-camcorders-prepared");
        Path data = Files.createDirectories(directory.resolve("saves/world/data"));
        root = data.resolve("vista_camcorders");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                Files.newOutputStream(data.resolve("vista_camcorders_tapes.dat"))))) {
            // The root is a compound tag (type 10) with an empty name. It contains a compound
            // named data that holds the three lists, and the two 0 bytes end the data compound and
            // then the root.
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(10);
            out.writeUTF("data");
            list(out, "tapes", TAPE, new byte[] {1, 2, 3});
            list(out, "audio", VOICE, new byte[] {4});
            list(out, "sound_events", TAPE, new byte[] {5, 6});
            out.writeByte(0);
            out.writeByte(0);
        }
        Files.createDirectories(directory.resolve("config"));
        Files.writeString(directory.resolve("config/vista_camcorders-client.toml"), "[display]\nshow_osd = false\n");
        game = new Game(directory, new PrintStream(OutputStream.nullOutputStream()));
        game.advance(1);
    }

    @Test
    void legacyFileIsImportedOnceAndSyncedOnJoin() throws Exception {
        // tapes entries become .vtc files, audio entries become .vca files under voice, and
        // sound_events entries become .vcs files under sounds, each named by its UUID.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(root.resolve("tapes/" + TAPE + ".vtc")));
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(root.resolve("voice/" + VOICE + ".vca")));
        assertArrayEquals(new byte[] {5, 6}, Files.readAllBytes(root.resolve("sounds/" + TAPE + ".vcs")));
        assertTrue(Files.exists(root.resolve(".legacy_import_complete")));
        // Joining the world sent the imported video and sound to the client library, without any
        // recording.
        assertArrayEquals(new byte[] {1, 2, 3}, ClientTapeLibrary.get(TAPE));
        assertArrayEquals(new byte[] {5, 6}, ClientTapeLibrary.getSound(TAPE));

        // once: with the marker written, another start of the world does not import again
        Files.delete(root.resolve("tapes/" + TAPE + ".vtc"));
        // A new MinecraftServer on the same world reads storage again. With the marker present,
        // the deleted file is not restored, and the tape reads as zero bytes.
        assertEquals(0, TapeStorage.get(new MinecraftServer(directory.resolve("saves/world"))).get(TAPE).length);

        // an import run again (no marker) keeps a newer file on disk and reads it, not the legacy bytes
        Files.delete(root.resolve(".legacy_import_complete"));
        Files.write(root.resolve("tapes/" + TAPE + ".vtc"), new byte[] {9});
        // Without the marker the import runs again, but it keeps the one-byte file already on disk
        // instead of writing the legacy three bytes.
        assertArrayEquals(new byte[] {9}, TapeStorage.get(new MinecraftServer(directory.resolve("saves/world"))).get(TAPE));
    }

    @Test
    void withoutOsdTheRecordedFramesAreTheSceneAlone() throws Exception {
        Console console = new Console(game);
        // The camcorder goes to slot 0 and the cassette to slot 1. The cassette is loaded, the
        // camcorder moves to the off hand, and about five ticks are recorded.
        for (String action : new String[] {"give vista_camcorders:camcorder", "give vista_camcorders:blank_cassette",
                "click 1 left", "click 0 right", "swap", "tick 2", "key R", "tick 5", "key R", "tick"}) {
            console.run(action);
        }
        UUID id = game.serverPlayer.getOffhandItem().get(CysaTia.CAMCORDER_DATA.get()).loadedTape().id();
        Path file = root.resolve("tapes/" + id + ".vtc");
        // The tape file is written some ticks later, so the game is advanced up to 100 times until
        // the file appears.
        for (int i = 0; i < 100 && !Files.exists(file); i++) {
            game.advance(1);
        }
        TapeCodec.DecodedTape video = TapeCodec.decode(Files.readAllBytes(file));
        assertFalse(video.isEmpty());
        int[] first = video.newPlayback().frameForTick(0);
        // The REC banner would show in the first frame. With show_osd off, neither the dot colour
        // nor the OSD text colour appears anywhere in the 400x400 frame.
        assertEquals(0, RecordingPipelineTest.count(first, 400, RecordingPipelineTest.DOT, 400, 400), "no REC dot");
        assertEquals(0, RecordingPipelineTest.count(first, 400, 0xFFF4F4F4, 400, 400), "no OSD text");
    }

    /** A named NBT list of one compound {id: int-array UUID (4 ints), data: byte array}. */
    private static void list(DataOutputStream out, String name, UUID id, byte[] bytes) throws IOException {
        // Tag 9 is a list, and its element type 10 with length 1 means one compound. Inside, tag
        // 11 is an int array of 4 ints, written as two big-endian longs that give the same 16
        // bytes. Tag 7 is a byte array, and the last 0 ends the compound.
        out.writeByte(9);
        out.writeUTF(name);
        out.writeByte(10);
        out.writeInt(1);
        out.writeByte(11);
        out.writeUTF("id");
        out.writeInt(4);
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
        out.writeByte(7);
        out.writeUTF("data");
        out.writeInt(bytes.length);
        out.write(bytes);
        out.writeByte(0);
    }
}
