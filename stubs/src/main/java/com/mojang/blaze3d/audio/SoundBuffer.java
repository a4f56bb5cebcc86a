// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.audio.SoundBuffer: PCM data uploaded to an OpenAL buffer on demand.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL10;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    private ByteBuffer data;
    private final AudioFormat format;
    private boolean hasAlBuffer;
    private int alBuffer;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    OptionalInt getAlBuffer() {
        if (!hasAlBuffer) {
            if (data == null) {
                return OptionalInt.empty();
            }
            // Any sample size but 8 is sent as 16-bit here; Minecraft throws an
            // IllegalArgumentException for formats it cannot map.
            int alFormat = format.getChannels() == 1
                    ? (format.getSampleSizeInBits() == 8 ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_MONO16)
                    : (format.getSampleSizeInBits() == 8 ? AL10.AL_FORMAT_STEREO8 : AL10.AL_FORMAT_STEREO16);
            alBuffer = AL10.alGenBuffers();
            AL10.alBufferData(alBuffer, alFormat, data, (int) format.getSampleRate());
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                return OptionalInt.empty();
            }
            hasAlBuffer = true;
            data = null;
        }
        return OptionalInt.of(alBuffer);
    }

    public void discardAlBuffer() {
        if (hasAlBuffer) {
            AL10.alDeleteBuffers(alBuffer);
            hasAlBuffer = false;
        }
    }
}
