/*
 * Drives one shared HostSession through a recording with tones and voice chat, then through
 * playback of the stored track on a TV. @BeforeAll sets the voice chat volume to 0.5 and starts
 * recording once. Test a adds sounds at known ticks, stops, and measures each tick window of the
 * decoded track. Test b runs after it by name order and plays that track back. Samples sit 2400 to
 * a tick, so each tick count from used() marks where the next sound should appear in the track.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cysatia.client.CamcorderClientHelper;
import com.cysatia.client.mixin.ChannelAccessor;
import com.cysatia.client.mixin.SoundEngineAccessor;
import com.cysatia.client.mixin.SoundManagerAccessor;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.*;
import org.lwjgl.openal.AL10;

/**
 * b_ must follow a_ because it plays the track, and uses the state, that a_ leaves behind.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SoundTest {
    /**
     * Shared by both tests; track is the .vcs file of the tape loaded in start.
     */
    static HostSession host;
    static Path track;

    /** A 440 Hz tone at half scale, or (mono) a constant level of 8192. */
    static void wav(Path file, float rate, int channels, double seconds) throws Exception {
        // Example: 0.25 s at 44100 Hz gives 11025 frames, so 22050 samples and 44100 bytes in
        // stereo.
        int frames = (int) (rate * seconds);
        byte[] bytes = new byte[frames * channels * 2];
        for (int i = 0; i < frames * channels; i++) {
            // i / channels is the frame index, so both stereo channels get the same sine value;
            // mono ignores it and holds 8192. Bytes go low first to match the little-endian format
            // below.
            short s = (short) (channels == 1 ? 8192 : 16384 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        Files.createDirectories(file.getParent());
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(rate, 16, channels, true, false);
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(bytes),
                format, frames), javax.sound.sampled.AudioFileFormat.Type.WAVE, file.toFile());
    }

    /** Starts recording on a freshly loaded tape; returns the tape's track file. */
    static Path record(HostSession host) throws Exception {
        wav(host.file("assets/demo/sounds/tone.wav"), 44100, 2, 0.25);
        wav(host.file("voice.wav"), 48000, 1, 0.2); // a constant level: frames may overlap a little on the timeline
        // key R toggles recording: here it starts it, and stop presses it again to end it.
        host.run("give vista_camcorders:camcorder", "give vista_camcorders:blank_cassette", "click 1 left", "click 0 right",
                "select 0", "swap", "tick 2", "key R", "tick 3");
        return host.file("saves/world/data/vista_camcorders/sounds/" + data(host).loadedTape().id() + ".vcs");
    }

    static CamcorderData data(HostSession host) {
        return CamcorderClientHelper.getActiveData(host.game.client.player);
    }

    /**
     * Recorded ticks so far; times 2400 it is the sample offset where the next sound should land.
     */
    static int used() {
        return data(host).usedTicks();
    }

    /** Stops recording and ticks until the stored track differs from before. */
    static short[] stop(byte[] before) throws Exception {
        host.run("key R");
        // With before null, Arrays.equals is false for any file, so the loop only waits for the
        // track to exist; otherwise it waits for new bytes, giving up after 100 ticks.
        for (int i = 0; i < 100 && (!Files.exists(track) || java.util.Arrays.equals(before, Files.readAllBytes(track))); i++) {
            host.run("tick");
        }
        TapePcmCodec.DecodedPcm pcm = TapePcmCodec.decode(Files.readAllBytes(track));
        assertEquals(0, pcm.startSample());
        return pcm.samples();
    }

    /** Median level, span and lowest level of the non-zero samples in [tick*2400, tick*2400 + ticks*2400); a voice of
     * constant level is read from the lowest, as frames the client runs together overlap on the timeline. */
    static int[] at(short[] s, int tick, int ticks) {
        int[] level = new int[ticks * 2400];
        int count = 0, first = -1, last = -1;
        for (int i = tick * 2400; i < Math.min(s.length, (tick + ticks) * 2400); i++) {
            if (s[i] != 0) {
                level[count++] = Math.abs(s[i]);
                last = i;
                first = first < 0 ? i : first;
            }
        }
        java.util.Arrays.sort(level, 0, count);
        // With no non-zero sample, level stays all zeros and first and last stay -1, giving {0, 0,
        // 0}; the silence checks rely on this.
        return new int[] {level[count / 2], last - first, level[0]};
    }

    @BeforeAll
    static void start() throws Exception {
        host = HostSession.start();
        Path voiceConfig = host.file("config/voicechat/voicechat-client.properties");
        Files.createDirectories(voiceConfig.getParent());
        // This 0.5 is the factor in the expected level of another player's voice in test a.
        Files.writeString(voiceConfig, "voice_chat_volume=0.5\n");
        track = record(host);
    }

    @Test
    void a_soundsAndVoicesAreMixedAtTheirPlaceAndMergedOnUpload() throws Exception {
        int near = used();
        // tone.wav lasts 0.25 s, which is 12000 samples at the track's 48000 Hz, the span checked
        // below.
        host.run("sound demo:tone 0.5 65.62 0.5", "tick 10");
        int far = used();
        // Only the third number changes, 0.5 to 8.5; the check below wants about 0.53 of the near
        // level.
        host.run("sound demo:tone 0.5 65.62 8.5", "tick 10");
        int quiet = used();
        // Master volume is halved for this one sound and restored at once, so later windows are
        // measured at full volume.
        host.game.client.options.setSoundSourceVolume(SoundSource.MASTER, 0.5F);
        host.run("sound demo:tone 0.5 65.62 0.5 0.5 2", "tick 10");
        host.game.client.options.setSoundSourceVolume(SoundSource.MASTER, 1F);
        int skipped = used();
        // A tone at 20.5 and a voice sent while muted must both leave this window silent.
        host.run("sound demo:tone 0.5 65.62 20.5", "mute on", "voice " + host.file("voice.wav"), "mute off", "tick 10");
        int own = used();
        host.run("voice " + host.file("voice.wav"), "tick 10");
        int other = used();
        host.run("hear " + host.file("voice.wav") + " 0.5 64 8.5 16", "tick 10");
        short[] s = stop(null);

        assertEquals(0, at(s, 0, near)[0]);
        int[] tone = at(s, near, 8);
        assertTrue(tone[0] > 11000 && Math.abs(tone[1] - 12000) < 500, tone[0] + " " + tone[1]);
        assertEquals(0.53, at(s, far, 8)[0] / (double) tone[0], 0.05);
        int[] fast = at(s, quiet, 8);
        assertEquals(0.25, fast[0] / (double) tone[0], 0.04);
        // With master volume halved and two extra numbers, this sound must reach a quarter of the
        // near level over half its span, 6000 of 12000 samples.
        assertEquals(6000, fast[1], 300);
        assertEquals(0, at(s, skipped, 10)[0]);
        assertEquals(8192, at(s, own, 8)[2]);
        // Another player's voice: 8192 × 0.5 × 8/15, about 2185, within 150.
        assertEquals(8192 * 0.5 * 8 / 15, at(s, other, 8)[2], 150);

        // Not recording: neither heard nor voiced; the second segment adds to the first
        int end = used();
        // Sound and voice come before key R resumes recording, so the gap from end to again must
        // stay silent.
        host.run("sound demo:tone 0.5 65.62 0.5", "voice " + host.file("voice.wav"), "tick 8", "key R", "tick 10");
        int again = used();
        host.run("sound demo:tone 0.5 65.62 0.5", "tick 8");
        short[] merged = stop(Files.readAllBytes(track));
        // The earlier samples must survive the second upload unchanged.
        assertArrayEquals(s, java.util.Arrays.copyOf(merged, s.length));
        assertEquals(0, at(merged, end, again - end)[0]);
        assertEquals(tone[0], at(merged, again, 8)[0], 1000);

        // The server takes a track up to the recorded time plus 2 s of grace, and nothing beyond it
        java.util.UUID id = data(host).loadedTape().id();
        // 96000 samples are the 2 s of grace; 100 used ticks, for example, give 240000 + 96000 =
        // 336000.
        int limit = data(host).usedTicks() * 2400 + 96000;
        // 100 zero samples ending exactly at the limit are accepted, so the stored track ends
        // there.
        PacketDistributor.sendToServer(new CamcorderRecordingPayload(id, new byte[0],
                TapePcmCodec.encode(limit - 100, new short[100])));
        host.run("tick 2");
        byte[] stored = Files.readAllBytes(track);
        assertEquals(limit, TapePcmCodec.decode(stored).endSample());
        // Starting one sample later ends at limit + 1; the upload is refused and the file stays
        // byte for byte the same.
        PacketDistributor.sendToServer(new CamcorderRecordingPayload(id, new byte[0],
                TapePcmCodec.encode(limit - 99, new short[100])));
        host.run("tick 2");
        assertArrayEquals(stored, Files.readAllBytes(track));
    }

    /**
     * Group 1 is the playback tick and group 2 the channel's sample offset; the position must
     * match exactly.
     */
    static final Pattern CHANNEL = Pattern.compile("playback tick (\\d+).*\\nchannel: playing offset=(\\d+) pos=\\(0.5, 64.5, 3.5\\)");

    /** Asserts the status shows a channel playing the tape from the playback tick's sample offset. */
    static void playing(String... actions) {
        String out = host.run(actions);
        Matcher m = CHANNEL.matcher(out);
        assertTrue(m.find(), out);
        // At tick 40 the expected offset is 96000, so 94801 to 103199 pass: half a tick behind to
        // three ticks ahead.
        int ahead = Integer.parseInt(m.group(2)) - Integer.parseInt(m.group(1)) * 2400;
        assertTrue(ahead > -1200 && ahead < 7200, out); // it plays on in real time after the tick
    }

    /** The OpenAL buffer attached to the one playing channel. */
    static int playingBuffer() {
        // A one-element array lets the lambda store the result; with no channel it stays 0, and
        // with several the last one wins.
        int[] buffer = {0};
        SoundEngine engine = ((SoundManagerAccessor) host.game.client.getSoundManager()).cysaTia$getSoundEngine();
        ((SoundEngineAccessor) engine).cysaTia$getChannelAccess().executeOnChannels(channels -> channels.forEach(
                channel -> buffer[0] = AL10.alGetSourcei(((ChannelAccessor) channel).cysaTia$getSource(), AL10.AL_BUFFER)));
        return buffer[0];
    }

    static void silent(String... actions) {
        String out = host.run(actions);
        assertFalse(out.contains("channel:"), out);
    }

    @Test
    void b_tvPlaysTheTrackFromItsPlaybackTick() {
        host.run("swap", "click 0 right", "click 2 left", "tv insert 2");
        playing("tick 3", "status");
        // Jumping to tick 40 must move the channel to about 96000 samples.
        host.game.tv.setPlaybackTicks(40);
        playing("tick", "status");
        // Pause, power off and eject each silence the channel; play, power on and insert each
        // restart it at the right offset.
        silent("tv pause", "tick", "status");
        playing("tv play", "tick", "status");
        silent("tv power off", "tick", "status");
        playing("tv power on", "tick", "status");
        silent("tv eject", "tick", "status");
        playing("tv insert 1", "tick", "status");
        // a tape synced anew, and leaving the world, free the track's OpenAL buffer; playback then builds it again
        int buffer = playingBuffer();
        com.cysatia.client.TapeSoundPlaybackClient.invalidate(host.game.tv.getDisplayedItem().get(CysaTia.RECORDING_DATA.get()).id());
        // alIsBuffer false shows the old buffer was deleted; relog must free the rebuilt one the
        // same way.
        assertFalse(AL10.alIsBuffer(buffer));
        playing("tick", "status");
        buffer = playingBuffer();
        host.run("relog");
        assertFalse(AL10.alIsBuffer(buffer));
        playing("tick", "status");
        // With the TV dropped the channel still plays 30 ticks on but must be silent within the
        // next 15.
        host.game.tv = null;
        assertTrue(host.run("tick 30", "status").contains("channel:"));
        silent("tick 15", "status");
    }
}
