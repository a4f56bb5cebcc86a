// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.sounds.Sound: one sound file of a sound event. The
// stand-in has no Ogg Vorbis decoder, so its files are WAV: sounds/<path>.wav in the namespace's assets.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, int attenuationDistance) {
        this.location = location;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".wav");
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
