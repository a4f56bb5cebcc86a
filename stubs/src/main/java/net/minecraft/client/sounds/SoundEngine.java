// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.SoundEngine: plays sound instances to its listeners,
// with Minecraft's volume and pitch rules, over real OpenAL channels.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SoundEngine {
    private final Options options;
    private final Library library = new Library();
    private final SoundBufferLibrary soundBuffers;
    private final ChannelAccess channelAccess;
    private final List<SoundEventListener> listeners = new ArrayList<>();
    private ListenerTransform listenerTransform = ListenerTransform.INITIAL;

    public SoundEngine(Options options, Path assetsRoot) {
        this.options = options;
        this.soundBuffers = new SoundBufferLibrary(assetsRoot);
        this.library.init();
        this.channelAccess = new ChannelAccess(library);
    }

    public void addEventListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Only the listeners are told here; no channel is taken and nothing is heard, whereas
     * Minecraft's play also starts the sound on a channel.
     */
    public void play(SoundInstance sound) {
        float range = Math.max(sound.getVolume(), 1.0F) * sound.getSound().getAttenuationDistance();
        WeighedSoundEvents events = new WeighedSoundEvents(sound.getLocation());
        for (SoundEventListener listener : List.copyOf(listeners)) {
            listener.onPlaySound(sound, events, range);
        }
    }

    private float getVolume(SoundSource source) {
        return source == null || source == SoundSource.MASTER ? 1.0F : options.getSoundSourceVolume(source);
    }

    private float calculatePitch(SoundInstance sound) {
        return Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
    }

    private float calculateVolume(SoundInstance sound) {
        return Mth.clamp(sound.getVolume() * getVolume(sound.getSource()), 0.0F, 1.0F);
    }

    public ListenerTransform getListenerTransform() {
        return listenerTransform;
    }

    public void setListenerTransform(ListenerTransform transform) {
        listenerTransform = transform;
        library.setListenerPosition(transform);
    }

    public ChannelAccess channels() {
        return channelAccess;
    }

    public void destroy() {
        channelAccess.clear();
        library.cleanup();
    }
}
