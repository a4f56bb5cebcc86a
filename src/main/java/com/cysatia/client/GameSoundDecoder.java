/*
 * Turns game sound resources into mono float clips for mixing into tape sound tracks. `decode`
 * caches one future per resource, so repeated and concurrent requests share a single decode. The
 * decode reads the sound engine's streams through mixin accessors, downmixes 16-bit signed PCM,
 * and removes failed entries so they can be retried. `clear` empties the cache;
 * `FrameRecorderManager.reset` calls it.
 */
package com.cysatia.client;

import com.cysatia.CysaTia;
import com.cysatia.client.mixin.SoundEngineAccessor;
import com.cysatia.client.mixin.SoundManagerAccessor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.FiniteAudioStream;
import net.minecraft.resources.ResourceLocation;

public final class GameSoundDecoder {
    /**
     * Futures rather than clips are cached, so a decode still in progress is shared instead of
     * started twice.
     */
    private static final Map<ResourceLocation, CompletableFuture<DecodedClip>> CACHE = new ConcurrentHashMap<>();

    private GameSoundDecoder() {
    }

    public static CompletableFuture<DecodedClip> decode(ResourceLocation soundPath) {
        return CACHE.computeIfAbsent(soundPath, GameSoundDecoder::startDecode);
    }

    public static void clear() {
        CACHE.clear();
    }

    private static CompletableFuture<DecodedClip> startDecode(ResourceLocation soundPath) {
        Minecraft minecraft = Minecraft.getInstance();
        var soundEngine = ((SoundManagerAccessor) minecraft.getSoundManager()).cysaTia$getSoundEngine();
        var soundBuffers = ((SoundEngineAccessor) soundEngine).cysaTia$getSoundBuffers();
        return soundBuffers.getStream(soundPath, false)
                .thenApply(stream -> {
                    try (stream) {
                        ByteBuffer bytes = readAll(stream);
                        return decodePcm(bytes, stream.getFormat());
                    } catch (IOException error) {
                        throw new CompletionException(error);
                    }
                })
                .whenComplete((clip, error) -> {
                    if (error != null) {
                        // Drop the failed entry so a later request can retry
                        CACHE.remove(soundPath);
                        CysaTia.LOGGER.warn("Could not decode recorded sound {}", soundPath, error);
                    }
                });
    }

    private static ByteBuffer readAll(AudioStream stream) throws IOException {
        if (stream instanceof FiniteAudioStream finite) {
            return finite.readAll();
        }
        // Non-finite streams are read in one `read` call with a byte limit just under
        // `Integer.MAX_VALUE`.
        return stream.read(2147475455);
    }

    /**
     * Rejects anything but 16-bit signed PCM. It averages all channels of each frame into one
     * sample scaled by 1/32768, and drops any trailing bytes that do not fill a whole frame. For
     * example, a stereo frame holding 16384 and -16384 becomes (0.5 + -0.5) / 2 = 0.
     */
    private static DecodedClip decodePcm(ByteBuffer source, AudioFormat format) throws IOException {
        if (format.getSampleSizeInBits() != 16 || !AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
            throw new IOException("Unsupported Minecraft sound format: " + format);
        }

        // `duplicate` reads the samples without moving the source buffer's position, using the
        // byte order the format declares.
        ByteBuffer bytes = source.duplicate().order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int channels = Math.max(1, format.getChannels());
        int frameCount = bytes.remaining() / (channels * Short.BYTES);
        float[] mono = new float[frameCount];
        // Downmix all channels to mono floats in [-1, 1)
        for (int frame = 0; frame < frameCount; frame++) {
            float sum = 0.0F;
            for (int channel = 0; channel < channels; channel++) {
                sum += bytes.getShort() / 32768.0F;
            }
            mono[frame] = sum / channels;
        }

        return new DecodedClip(Math.round(format.getSampleRate()), mono);
    }

    public record DecodedClip(int sampleRate, float[] samples) {
    }
}
