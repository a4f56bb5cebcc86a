/*
 * Checks that CamcorderData and RecordingData survive both the map codec and the network stream
 * codec, and that missing optional fields fall back to the mode's defaults. It also checks how
 * recording advances, stops at capacity and reports remaining time from the tape or the config.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.serialization.JavaOps;
import io.netty.buffer.Unpooled;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class TapeDataTest {
    static final UUID ID = UUID.randomUUID();

    @Test
    void bothCodecsRoundTripAndAbsentOptionalFieldsTakeTheModeDefaults() {
        // A negative signature and a negative frame value exercise signed fields in both codecs.
        RecordingData tape = new RecordingData(ID, RecordingMode.EP, 100, -7, List.of(new RecordedFrameSample(3, List.of(1L, -2L))), 12, 400);
        CamcorderData camcorder = new CamcorderData(RecordingMode.SP, true, true, false, tape);
        Object plain = CamcorderData.CODEC.encodeStart(JavaOps.INSTANCE, camcorder).getOrThrow();
        assertEquals(camcorder, CamcorderData.CODEC.parse(JavaOps.INSTANCE, plain).getOrThrow());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        CamcorderData.STREAM_CODEC.encode(buffer, camcorder);
        assertEquals(camcorder, CamcorderData.STREAM_CODEC.decode(buffer));
        // The stream codec must read back exactly what it wrote, with no bytes left over.
        assertEquals(0, buffer.readableBytes());

        @SuppressWarnings("unchecked")
        Map<String, Object> fields = new HashMap<>((Map<String, Object>) RecordingData.CODEC.encodeStart(JavaOps.INSTANCE,
                new RecordingData(ID, RecordingMode.EP, 9999, 0, List.of(), 12, 9999)).getOrThrow());
        // With these keys dropped, EP must give frame rate 15, max_ticks 4800 and an empty frame
        // list.
        fields.keySet().removeAll(List.of("signature", "frames", "frame_rate", "max_ticks"));
        RecordingData parsed = RecordingData.CODEC.parse(JavaOps.INSTANCE, fields).getOrThrow();
        assertEquals(new RecordingData(ID, RecordingMode.EP, 9999, 0, List.of(), 15, 4800), parsed);
        assertEquals(4800, parsed.durationTicks(), "duration clamped to the mode's maximum");
    }

    @Test
    void recordingAdvancesUpToCapacityAndRemainingTimeFollowsTapeOrConfig() throws Exception {
        Path dir = Files.createTempDirectory("vista-camcorders-data");
        Files.createDirectories(dir.resolve("config"));
        // sp_max_seconds = 10 makes SP capacity 200 ticks, 20 a second; EP keeps its 4800.
        Files.writeString(dir.resolve("config/vista_camcorders-common.toml"), "[recording]\nsp_max_seconds = 10\n");
        FMLPaths.loadAbsolutePaths(dir);
        CysaTiaConfig.initCommon();

        RecordingData tape = RecordingData.newCassette(ID, RecordingMode.SP);
        assertEquals(List.of(200, 30, 0), List.of(tape.maxTicks(), tape.frameRate(), tape.durationTicks()));
        assertEquals(200, CamcorderData.DEFAULT.remainingTicks(), "no tape: capacity from the config");
        assertEquals(4800, CamcorderData.DEFAULT.withMode(RecordingMode.EP).remainingTicks());

        // Here advance(5) adds one tick, 198 to 199, and turns the signature 2 into 2 × 31 + 5 =
        // 67.
        tape = new RecordingData(ID, RecordingMode.SP, 198, 2, List.of(), 30, 200).advance(5);
        assertEquals(List.of(199, 67), List.of(tape.durationTicks(), tape.signature()));
        CamcorderData camcorder = CamcorderData.DEFAULT.startRecording(tape);
        assertEquals(1, camcorder.remainingTicks());
        // Two ticks fold 1 into the signature twice, yet used ticks stop at the 200 capacity,
        // leaving 0.
        camcorder = camcorder.tick(1, null).tick(1, null);
        assertEquals(List.of(200, (67 * 31 + 1) * 31 + 1), List.of(camcorder.usedTicks(), camcorder.loadedTape().signature()));
        assertEquals(0, camcorder.remainingTicks());
        // Once stopped, tick hands back the very same tape object.
        assertSame(camcorder.stopRecording().loadedTape(), camcorder.stopRecording().tick(1, null).loadedTape(), "stopped: no advance");
    }
}
