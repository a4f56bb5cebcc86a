// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.SoundManager: the client's entry to its sound engine.
package net.minecraft.client.sounds;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;

import java.nio.file.Path;

public class SoundManager {
    private final SoundEngine soundEngine;

    public SoundManager(Options options, Path assetsRoot) {
        this.soundEngine = new SoundEngine(options, assetsRoot);
    }

    public void addListener(SoundEventListener listener) {
        soundEngine.addEventListener(listener);
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public SoundEngine engine() {
        return soundEngine;
    }
}
