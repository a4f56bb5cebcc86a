// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.sounds.SimpleSoundInstance: a positioned sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public record SimpleSoundInstance(ResourceLocation getLocation, Sound getSound, SoundSource getSource, float getVolume,
                                  float getPitch, double getX, double getY, double getZ) implements SoundInstance {
    /**
     * Fixed here; Minecraft sets both per instance, and UI sounds are relative and unattenuated.
     */
    @Override
    public boolean isRelative() {
        return false;
    }

    @Override
    public Attenuation getAttenuation() {
        return Attenuation.LINEAR;
    }
}
