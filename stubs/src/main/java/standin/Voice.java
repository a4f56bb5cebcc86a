// Stand-in for Simple Voice Chat on the client: its client API (mute state, client config, per-player volumes) and
// its audio events, each carrying one 20 ms frame of 48 kHz 16-bit mono samples read from a WAV file.
package standin;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

final class Voice {
    static final int FRAME_SAMPLES = 960;

    private Voice() {
    }

    /** The WAV file as 20 ms frames of 48 kHz 16-bit mono samples. */
    static List<short[]> frames(Path file) throws IOException, UnsupportedAudioFileException {
        AudioFormat target = new AudioFormat(48_000.0F, 16, 1, true, false);
        byte[] bytes;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file));
             AudioInputStream source = AudioSystem.getAudioInputStream(in)) {
            AudioFormat base = source.getFormat();
            AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    base.getSampleRate(), 16, base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false), source);
            if (base.getChannels() != 1) {
                pcm = AudioSystem.getAudioInputStream(new AudioFormat(base.getSampleRate(), 16, 1, true, false), pcm);
            }
            bytes = AudioSystem.getAudioInputStream(target, pcm).readAllBytes();
        }
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        List<short[]> frames = new ArrayList<>();
        for (int start = 0; start < samples.length; start += FRAME_SAMPLES) {
            frames.add(Arrays.copyOfRange(samples, start, start + FRAME_SAMPLES));
        }
        return frames;
    }

    static VoicechatClientApi api(Path gameDirectory, boolean muted) {
        Properties config = new Properties();
        Path file = gameDirectory.resolve("config").resolve("voicechat").resolve("voicechat-client.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                config.load(in);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return new VoicechatClientApi() {
            @Override
            public boolean isMuted() {
                return muted;
            }

            @Override
            public ConfigAccessor getClientConfig() {
                return (key, defaultValue) -> config.containsKey(key) ? Double.parseDouble(config.getProperty(key)) : defaultValue;
            }

            @Override
            public VolumeConfig getVolumeConfig() {
                // Every player's volume is a fixed 1.0 here, while Simple Voice Chat returns the
                // volume configured for that player.
                return playerId -> 1.0D;
            }
        };
    }

    record Microphone(short[] getRawAudio, VoicechatClientApi getVoicechat) implements ClientSoundEvent {
    }

    record Heard(short[] getRawAudio, VoicechatClientApi getVoicechat, Position getPosition, float getDistance)
            implements ClientReceiveSoundEvent.LocationalSound {
    }

    record At(double getX, double getY, double getZ) implements Position {
    }
}
