// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.SoundEventListener: told of each sound played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents accessor, float range);
}
