/*
 * Relays Simple Voice Chat client audio, both the local microphone and incoming voices, into
 * FrameRecorderManager as gain-scaled PCM frames. The config flags recordOwnVoice and
 * recordOtherVoices decide which side is captured. Every accepted frame is copied and handed to
 * the client thread through enqueue.
 */
package com.cysatia.client;

import com.cysatia.ClientVoiceCaptureBridge;
import com.cysatia.CysaTiaConfig;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SimpleVoiceChatClientCapture implements ClientVoiceCaptureBridge.Backend {
    @Override
    public void onMicrophone(final ClientSoundEvent event) {
        // Own voice is skipped when the config disables it or voice chat reports muted, and
        // otherwise it is always queued at a fixed gain of 1.0.
        if (!CysaTiaConfig.values().recordOwnVoice || event.getVoicechat().isMuted()) {
            return;
        }
        enqueue(event.getRawAudio(), 1.0F);
    }

    @Override
    public void onReceived(final ClientReceiveSoundEvent event) {
        if (!CysaTiaConfig.values().recordOtherVoices) {
            return;
        }

        final Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }

        // Gain starts from the client's voice_chat_volume setting (default 1.0). Entity sounds
        // then multiply in the per-entity volume, plus distance attenuation when the speaker is
        // loaded, while locational sounds take attenuation only. Static sounds keep the base
        // volume.
        double gain = event.getVoicechat()
                .getClientConfig()
                .getDouble("voice_chat_volume", 1.0D);
        if (event instanceof ClientReceiveSoundEvent.EntitySound entitySound) {
            gain *= event.getVoicechat().getVolumeConfig().getVolume(entitySound.getEntityId());
            if (client.level != null) {
                final Player speakerEntity = client.level.getPlayerByUUID(entitySound.getEntityId());
                if (speakerEntity != null) {
                    gain *= attenuation(
                            client.player.position(),
                            speakerEntity.position(),
                            entitySound.getDistance());
                }
            }
        } else if (event instanceof ClientReceiveSoundEvent.LocationalSound locationalSound) {
            final Position position = locationalSound.getPosition();
            gain *= attenuation(
                    client.player.position(),
                    new Vec3(position.getX(), position.getY(), position.getZ()),
                    locationalSound.getDistance());
        }

        // Silent or negative gain drops the frame, and loud settings are capped at 4.0, so a gain
        // of 6.0 is queued as 4.0.
        if (gain <= 0.0D) {
            return;
        }
        enqueue(event.getRawAudio(), (float) Math.min(4.0D, gain));
    }

    private static double attenuation(
            final Vec3 listener,
            final Vec3 source,
            final float maximumDistance) {
        // A non-positive range mutes the sound entirely rather than dividing by zero or a negative
        // span.
        if (maximumDistance <= 0.0F) {
            return 0.0D;
        }

        final double distance = listener.distanceTo(source);
        if (distance <= 1.0D) {
            return 1.0D;
        }
        // Falloff is linear from 1 block out to the maximum distance, clamped at zero. For
        // example, a range of 48 at distance 25 gives (48 - 25) / 47 ≈ 0.49, and any distance
        // beyond 48 gives 0.
        return Math.max(0.0D, (maximumDistance - distance) / Math.max(1.0D, maximumDistance - 1.0D));
    }

    private static void enqueue(final short[] audio, final float gain) {
        if (audio == null || audio.length == 0) {
            return;
        }

        // The lambda runs later on the client thread, so it captures a clone and later writes to
        // the event's array cannot change the queued frame.
        final short[] copy = audio.clone();
        Minecraft.getInstance().execute(() -> FrameRecorderManager.captureVoice(copy, gain));
    }
}
