/*
 * Listens to every sound the client plays and, while the active camcorder records onto a loaded
 * tape, forwards the sound's resolved path to the frame recorder. Each sound is passed on with the
 * volume the player would hear and its computed pitch. That volume folds in the engine's own
 * volume, the master volume and, for world-positioned sounds with linear falloff, the listener's
 * distance.
 */
package com.cysatia.client;

import com.cysatia.CamcorderData;
import com.cysatia.CysaTiaConfig;
import com.cysatia.client.mixin.SoundEngineAccessor;
import com.cysatia.client.mixin.SoundManagerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Forwards game sounds played while recording onto a loaded tape to the frame recorder. */
public final class ClientSoundRecorder implements SoundEventListener {
    private static final ClientSoundRecorder INSTANCE = new ClientSoundRecorder();
    private static boolean registered;

    private ClientSoundRecorder() {
    }

    /**
     * The static flag adds the single listener at most once, whichever client is passed later.
     */
    public static void ensureRegistered(Minecraft client) {
        if (registered || client == null) {
            return;
        }
        SoundManager soundManager = client.getSoundManager();
        soundManager.addListener(INSTANCE);
        registered = true;
    }

    @Override
    public void onPlaySound(SoundInstance sound, WeighedSoundEvents event, float range) {
        if (!CysaTiaConfig.values().recordGameAudio) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        CamcorderData data = CamcorderClientHelper.getActiveData(client.player);
        if (data == null || !data.recording() || data.loadedTape().isEmpty()) {
            return;
        }

        SoundManager soundManager = client.getSoundManager();
        SoundEngine soundEngine = ((SoundManagerAccessor) soundManager).cysaTia$getSoundEngine();
        float volume = ((SoundEngineAccessor) soundEngine).cysaTia$calculateVolume(sound);
        volume *= client.options.getSoundSourceVolume(SoundSource.MASTER);
        // Relative sounds and sounds without linear attenuation keep their full volume regardless
        // of position.
        if (!sound.isRelative() && sound.getAttenuation() == SoundInstance.Attenuation.LINEAR) {
            Vec3 listener = soundEngine.getListenerTransform().position();
            double distance = listener.distanceTo(new Vec3(sound.getX(), sound.getY(), sound.getZ()));
            // Within 1 block there is no falloff; beyond it, volume falls linearly to zero at
            // range. For example, range 16 at distance 9 gives (16 − 9) / 15 ≈ 0.47.
            double attenuation = distance <= 1.0D ? 1.0D
                : Math.max(0.0D, (range - distance) / Math.max(1.0D, range - 1.0D));
            volume *= (float) attenuation;
        }
        // Silent sounds, including those at or past range, are not recorded.
        if (volume <= 0.0F) {
            return;
        }
        float pitch = ((SoundEngineAccessor) soundEngine).cysaTia$calculatePitch(sound);
        Sound resolvedSound = sound.getSound();
        if (resolvedSound == null) {
            return;
        }
        FrameRecorderManager.captureSound(data, resolvedSound.getPath(), volume, pitch);
    }
}
