// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.SoundBufferLibrary: opens sound files from
// assets/<namespace>/<path> in the game directory, decoded with javax.sound.sampled (WAV) as 16-bit PCM.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundBufferLibrary {
    private final Path assetsRoot;

    public SoundBufferLibrary(Path assetsRoot) {
        this.assetsRoot = assetsRoot;
    }

    /**
     * looping is ignored, so the stream ends with the file; Minecraft wraps looping sounds in a
     * stream that starts the file over.
     */
    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                InputStream file = new BufferedInputStream(Files.newInputStream(assetsRoot.resolve(location.getNamespace()).resolve(location.getPath())));
                AudioInputStream source = AudioSystem.getAudioInputStream(file);
                AudioFormat base = source.getFormat();
                AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                        base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
                return new WavStream(AudioSystem.getAudioInputStream(pcm, source));
            } catch (IOException | UnsupportedAudioFileException e) {
                throw new CompletionException(e);
            }
        });
    }

    private record WavStream(AudioInputStream input) implements FiniteAudioStream {
        @Override
        public AudioFormat getFormat() {
            return input.getFormat();
        }

        @Override
        public ByteBuffer read(int size) throws IOException {
            return ByteBuffer.wrap(input.readNBytes(size));
        }

        @Override
        public ByteBuffer readAll() throws IOException {
            return ByteBuffer.wrap(input.readAllBytes());
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }
}
