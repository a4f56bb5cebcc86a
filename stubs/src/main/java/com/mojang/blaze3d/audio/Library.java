// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.audio.Library: the OpenAL device and context (real OpenAL through
// LWJGL; with ALSOFT_DRIVERS=null it opens OpenAL Soft's null device) and its channel pools.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class Library {
    private static final int AL_SOURCE_DISTANCE_MODEL = 0x200;
    private long device;
    private long context;

    public void init() {
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            throw new IllegalStateException("Failed to open OpenAL device");
        }
        ALCCapabilities capabilities = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(capabilities);
        AL10.alEnable(AL_SOURCE_DISTANCE_MODEL);
        AL10.alGetError();
    }

    /**
     * The pool is ignored: every call makes a new source with no cap, while Minecraft takes
     * channels from a fixed-size pool per kind and gives null when it is full.
     */
    public Channel acquireChannel(Pool pool) {
        return Channel.create();
    }

    public void releaseChannel(Channel channel) {
        channel.destroy();
    }

    public void setListenerPosition(ListenerTransform transform) {
        AL10.alListener3f(AL10.AL_POSITION, (float) transform.position().x, (float) transform.position().y, (float) transform.position().z);
    }

    public void cleanup() {
        if (context != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
            context = 0L;
            device = 0L;
        }
    }

    public enum Pool {
        STATIC,
        STREAMING
    }
}
