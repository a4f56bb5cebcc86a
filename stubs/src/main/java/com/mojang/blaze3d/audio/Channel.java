// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.audio.Channel: one OpenAL source (real OpenAL calls).
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

import java.util.Locale;

public class Channel {
    private final int source;

    private Channel(int source) {
        this.source = source;
    }

    static Channel create() {
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    /**
     * In this stub, each call stops and deletes the source again; Minecraft's Channel destroys
     * only once, guarded by a flag, and also closes an attached stream.
     */
    public void destroy() {
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public void stop() {
        AL10.alSourceStop(source);
    }

    public boolean playing() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public boolean stopped() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
    }

    public void setSelfPosition(Vec3 position) {
        AL10.alSource3f(source, AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    public void setLooping(boolean looping) {
        AL10.alSourcei(source, AL10.AL_LOOPING, looping ? 1 : 0);
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void setRelative(boolean relative) {
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, relative ? 1 : 0);
    }

    public void linearAttenuation(float range) {
        AL10.alSourcei(source, 0xD000, AL11.AL_LINEAR_DISTANCE);
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, range);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1.0F);
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 0.0F);
    }

    public void attachStaticBuffer(SoundBuffer buffer) {
        buffer.getAlBuffer().ifPresent(id -> AL10.alSourcei(source, AL10.AL_BUFFER, id));
    }

    /** State, sample offset and position of the source, for the host's status. */
    public String describe() {
        int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
        float[] x = new float[1];
        float[] y = new float[1];
        float[] z = new float[1];
        AL10.alGetSource3f(source, AL10.AL_POSITION, x, y, z);
        String name = state == AL10.AL_PLAYING ? "playing" : state == AL10.AL_PAUSED ? "paused" : state == AL10.AL_STOPPED ? "stopped" : "initial";
        return String.format(Locale.ROOT, "%s offset=%d pos=(%.1f, %.1f, %.1f)", name,
                AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET), x[0], y[0], z[0]);
    }
}
