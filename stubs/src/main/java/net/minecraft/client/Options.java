// Stand-in for Minecraft 1.21.1 net.minecraft.client.Options: camera type, field of view and sound volumes.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

import java.util.EnumMap;
import java.util.Map;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    /**
     * A plain int here; Minecraft holds it as an OptionInstance reached through fov().
     */
    public int fov = 70;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }
}
