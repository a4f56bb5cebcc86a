/*
 * Mixes voice frames and decoded game sounds into one mono PCM track covering a tick window,
 * converted to samples at TapePcmCodec.SAMPLE_RATE with 20 ticks per second. Each source is summed
 * as floats into a buffer indexed from the window's first sample. The buffer is clamped to [-1,
 * 1], scaled to 16-bit values, and encoded together with the start sample. An empty byte array
 * comes back when the window is empty, there are no inputs, or every output sample rounds to zero.
 */
package com.cysatia.client;

import com.cysatia.TapePcmCodec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class PcmTrackMixer {
    private PcmTrackMixer() {
    }

    public static byte[] mix(
            final int startTick,
            final int endTick,
            final List<GameSound> gameSounds,
            final List<VoiceFrame> voiceFrames) throws IOException {
        // With a 48 kHz rate, startTick 3 becomes 3 * 48000 / 20 = 7200 samples.
        final int startSample = ticksToSamples(startTick);
        final int endSample = ticksToSamples(endTick);
        if (endSample <= startSample || (gameSounds.isEmpty() && voiceFrames.isEmpty())) {
            return new byte[0];
        }

        final float[] mix = new float[endSample - startSample];
        for (final VoiceFrame frame : voiceFrames) {
            mixVoice(mix, startSample, frame);
        }
        for (final GameSound sound : gameSounds) {
            mixGameSound(mix, startSample, sound);
        }

        final short[] pcm = new short[mix.length];
        boolean audible = false;
        for (int index = 0; index < mix.length; index++) {
            final float clamped = Math.max(-1.0F, Math.min(1.0F, mix[index]));
            pcm[index] = (short) Math.round(clamped * Short.MAX_VALUE);
            audible |= pcm[index] != 0;
        }
        // A window that is silent after rounding yields no encoded chunk at all.
        return audible ? TapePcmCodec.encode(startSample, pcm) : new byte[0];
    }

    private static void mixVoice(final float[] mix, final int startSample, final VoiceFrame frame) {
        // A negative destination means the frame began before the window, so that many leading
        // samples are skipped.
        final int destination = microsToSamples(frame.timelineMicros()) - startSample;
        final short[] samples = frame.samples();
        for (int sample = Math.max(0, -destination); sample < samples.length; sample++) {
            final int output = destination + sample;
            if (output >= mix.length) {
                break;
            }
            // Dividing by 32768 maps the short range onto roughly [-1, 1) before gain is applied;
            // overlapping sources add and may exceed 1 until the clamp in mix.
            mix[output] += (samples[sample] / 32768.0F) * frame.gain();
        }
    }

    private static void mixGameSound(
            final float[] mix,
            final int startSample,
            final GameSound sound) {
        final GameSoundDecoder.DecodedClip clip;
        try {
            // This blocks until the clip is decoded; a decode failure surfaces as a
            // RuntimeException and the sound is left out of the mix.
            clip = sound.clip().join();
        } catch (final RuntimeException ignored) {
            return;
        }
        if (clip.sampleRate() <= 0 || clip.samples().length == 0) {
            return;
        }

        final int destination = microsToSamples(sound.timelineMicros()) - startSample;
        // Resample the clip to 48 kHz with linear interpolation, scaled by pitch
        final double sourceStep = (double) clip.sampleRate() * sound.pitch() / TapePcmCodec.SAMPLE_RATE;
        int output = Math.max(0, destination);
        // When the sound started before the window, the source position advances by the skipped
        // output samples times the step.
        double source = Math.max(0, -destination) * sourceStep;
        while (output < mix.length) {
            final int sourceIndex = (int) source;
            if (sourceIndex >= clip.samples().length) {
                break;
            }
            // The last source sample pairs with itself, so interpolation never reads past the end.
            final int next = Math.min(sourceIndex + 1, clip.samples().length - 1);
            final float fraction = (float) (source - sourceIndex);
            final float sample = clip.samples()[sourceIndex]
                    + (clip.samples()[next] - clip.samples()[sourceIndex]) * fraction;
            mix[output++] += sample * sound.gain();
            source += sourceStep;
        }
    }

    /**
     * Long arithmetic avoids overflow before capping at Integer.MAX_VALUE; negative ticks count as
     * zero.
     */
    private static int ticksToSamples(final int ticks) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, ticks) * TapePcmCodec.SAMPLE_RATE / 20L);
    }

    private static int microsToSamples(final long timelineMicros) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, timelineMicros) * TapePcmCodec.SAMPLE_RATE / 1_000_000L);
    }

    public record VoiceFrame(long timelineMicros, short[] samples, float gain) {
    }

    public record GameSound(
            long timelineMicros,
            CompletableFuture<GameSoundDecoder.DecodedClip> clip,
            float gain,
            float pitch) {
    }
}
