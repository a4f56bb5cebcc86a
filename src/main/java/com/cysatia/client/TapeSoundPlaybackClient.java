/*
 * Plays the audio recorded on cassettes through OpenAL on the client, from the point each powered
 * TV has reached in its playback. A TV is tracked by its dimension and block position, and is
 * checked on every call to onTvClientTick. The track is restarted at the right sample offset when
 * the tape changes or the playback tick jumps. Otherwise only the sound position is refreshed.
 * Decoded samples and OpenAL buffers are cached per tape id and shared by all TVs. flushDueSounds
 * stops TVs that have not been refreshed recently, and invalidate or clear drop the cached data.
 */
package com.cysatia.client;

import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.cysatia.RecordedCassetteItem;
import com.cysatia.RecordingData;
import com.cysatia.TapePcmCodec;
import com.cysatia.CysaTia;
import com.cysatia.client.mixin.ChannelAccessor;
import com.cysatia.client.mixin.SoundEngineAccessor;
import com.cysatia.client.mixin.SoundManagerAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

import net.mehvahdjukaar.vista.common.tv.TVBlock;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

public final class TapeSoundPlaybackClient {

    /**
     * Distance passed to linearAttenuation, so the sound fades to silence 32 blocks from the TV.
     */
    private static final float PLAYBACK_RANGE = 32.0F;

    /**
     * Decoded PCM for each tape id, decoded once and kept until invalidate or clear.
     */
    private static final Map<UUID, TapePcmCodec.DecodedPcm> soundCache = new HashMap<>();
    /**
     * One OpenAL buffer per tape, built the first time any TV starts that tape and attached to
     * every channel playing it.
     */
    private static final Map<UUID, SoundBuffer> bufferCache = new HashMap<>();
    private static final Map<TvPlaybackKey, TvPlaybackState> playbackStates = new HashMap<>();

    private TapeSoundPlaybackClient() {
    }

    /**
     * Stops every channel before discarding the OpenAL buffers, so no live source is still
     * attached to a deleted buffer.
     */
    public static void clear() {
        playbackStates.values().forEach(TvPlaybackState::stop);
        playbackStates.clear();
        soundCache.clear();
        bufferCache.values().forEach(SoundBuffer::discardAlBuffer);
        bufferCache.clear();
    }

    /**
     * Any TV playing this tape is stopped before its buffer is discarded. The next tick then
     * decodes the tape again and builds a new buffer.
     */
    public static void invalidate(UUID tapeId) {
        soundCache.remove(tapeId);
        SoundBuffer buffer = bufferCache.remove(tapeId);
        Iterator<Map.Entry<TvPlaybackKey, TvPlaybackState>> iterator = playbackStates.entrySet().iterator();
        while (iterator.hasNext()) {
            TvPlaybackState state = iterator.next().getValue();
            if (state.tapeId.equals(tapeId)) {
                state.stop();
                iterator.remove();
            }
        }
        if (buffer != null) {
            buffer.discardAlBuffer();
        }
    }

    /**
     * The seek test below treats only a tick equal to, or one more than, the last seen tick as
     * continuous. This only works if the method is called for each TV on every tick.
     */
    public static void onTvClientTick(TVBlockEntity tv) {
        if (!(tv.getLevel() instanceof ClientLevel level)) {
            return;
        }

        TvPlaybackKey key = new TvPlaybackKey(level, tv.getBlockPos());
        if (tv.isRemoved()
            || !tv.getBlockState().getValue(TVBlock.POWER_STATE).isOn()
            || tv.isPaused()) {
            removeState(key);
            return;
        }

        ItemStack displayed = tv.getDisplayedItem();
        if (!(displayed.getItem() instanceof RecordedCassetteItem)) {
            removeState(key);
            return;
        }

        RecordingData recording = displayed.getOrDefault(CysaTia.RECORDING_DATA, RecordingData.EMPTY);
        if (recording.isEmpty() || recording.durationTicks() <= 0) {
            removeState(key);
            return;
        }

        // A track that decodes as empty is cached too, so it stays silent until invalidate drops
        // it.
        TapePcmCodec.DecodedPcm track = soundCache.computeIfAbsent(recording.id(), id -> TapePcmCodec.decode(ClientTapeLibrary.getSound(id)));
        if (track.isEmpty()) {
            removeState(key);
            return;
        }

        int duration = Math.max(1, recording.durationTicks());
        // floorMod wraps the TV's tick counter into [0, duration), even if the counter is
        // negative, so a tape loops.
        int playbackTick = Math.floorMod(tv.getPlaybackTicks(), duration);
        // 48 kHz audio, 20 ticks per second
        int sampleOffset = (playbackTick * TapePcmCodec.SAMPLE_RATE / 20) - track.startSample();
        Vec3 position = Vec3.atCenterOf(tv.getBlockPos());

        TvPlaybackState state = playbackStates.get(key);
        // Restart the sound when the tape changed or playback jumped instead of advancing by one tick
        boolean seek = state == null
            || !state.tapeId.equals(recording.id())
            || playbackTick < state.lastPlaybackTick
            || playbackTick > state.lastPlaybackTick + 1;
        if (seek) {
            removeState(key);
            // No state is stored when the offset falls outside the track, so the next tick seeks
            // again. The sound starts once the tick reaches the part that holds samples.
            if (sampleOffset < 0 || sampleOffset >= track.samples().length) {
                return;
            }
            SoundBuffer buffer = bufferCache.computeIfAbsent(recording.id(), ignored -> createBuffer(track.samples()));
            // The state is stored before start returns, because the handle arrives asynchronously
            // and stop may run first.
            state = new TvPlaybackState(recording.id(), level.getGameTime(), playbackTick);
            playbackStates.put(key, state);
            state.start(buffer, sampleOffset, position);
        } else {
            // Refreshing lastSeenGameTime keeps flushDueSounds from reaping a TV that is still
            // being ticked.
            state.lastSeenGameTime = level.getGameTime();
            state.lastPlaybackTick = playbackTick;
            state.updatePosition(position);
        }
    }

    /**
     * A TV that stops being ticked, for example because it is unloaded, is stopped here once more
     * than 40 game ticks have passed since it was last seen. Without a level, everything is
     * cleared.
     */
    public static void flushDueSounds() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            clear();
            return;
        }

        long gameTime = client.level.getGameTime();
        Iterator<Map.Entry<TvPlaybackKey, TvPlaybackState>> iterator = playbackStates.entrySet().iterator();
        while (iterator.hasNext()) {
            TvPlaybackState state = iterator.next().getValue();
            if (gameTime - state.lastSeenGameTime > 40L) {
                state.stop();
                iterator.remove();
            }
        }
    }

    private static void removeState(TvPlaybackKey key) {
        TvPlaybackState state = playbackStates.remove(key);
        if (state != null) {
            state.stop();
        }
    }

    /**
     * Reaches the sound engine's channel access through mixin accessors, because the shown calls
     * do not expose it directly.
     */
    private static ChannelAccess channelAccess() {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        SoundEngine engine = ((SoundManagerAccessor) manager).cysaTia$getSoundEngine();
        return ((SoundEngineAccessor) engine).cysaTia$getChannelAccess();
    }

    /**
     * Packs the samples as 16-bit signed little-endian mono at SAMPLE_RATE, two bytes per sample.
     * Calling flip limits the buffer to the bytes written.
     */
    private static SoundBuffer createBuffer(short[] samples) {
        ByteBuffer bytes = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            bytes.putShort(sample);
        }
        bytes.flip();
        return new SoundBuffer(bytes, new AudioFormat(TapePcmCodec.SAMPLE_RATE, 16, 1, true, false));
    }

    /**
     * Built from the dimension id string and an immutable copy of the position, so a mutable
     * BlockPos changing later cannot alter the key.
     */
    private record TvPlaybackKey(String dimensionKey, BlockPos pos) {
        private TvPlaybackKey(ClientLevel level, BlockPos pos) {
            this(level.dimension().location().toString(), pos.immutable());
        }
    }

    /**
     * active and handle are volatile because the handle future and the channel tasks read them
     * outside the tick code.
     */
    private static final class TvPlaybackState {
        private final UUID tapeId;
        private volatile boolean active = true;
        private volatile ChannelAccess.ChannelHandle handle;
        private long lastSeenGameTime;
        private int lastPlaybackTick;

        private TvPlaybackState(UUID tapeId, long lastSeenGameTime, int lastPlaybackTick) {
            this.tapeId = tapeId;
            this.lastSeenGameTime = lastSeenGameTime;
            this.lastPlaybackTick = lastPlaybackTick;
        }

        /**
         * This block and stop share the same lock. A handle that arrives after stop has run is
         * therefore released at once rather than leaked. A handle that arrives before stop is
         * stored, so stop can release it.
         */
        private void start(SoundBuffer buffer, int sampleOffset, Vec3 position) {
            channelAccess().createHandle(Library.Pool.STATIC).thenAccept(newHandle -> {
                synchronized (this) {
                    if (!active || newHandle == null) {
                        if (newHandle != null) {
                            newHandle.release();
                        }
                        return;
                    }
                    handle = newHandle;
                }
                newHandle.execute(channel -> {
                    // The check is repeated here because stop may run between storing the handle
                    // and this task executing.
                    if (!active) {
                        return;
                    }
                    channel.attachStaticBuffer(buffer);
                    channel.setSelfPosition(position);
                    channel.setPitch(1.0F);
                    channel.setVolume(1.0F);
                    channel.setLooping(false);
                    channel.setRelative(false);
                    channel.linearAttenuation(PLAYBACK_RANGE);
                    int source = ((ChannelAccessor) channel).cysaTia$getSource();
                    // Moves the source to the computed sample before play, so the sound starts
                    // mid-track instead of at the beginning.
                    AL10.alSourcei(source, AL11.AL_SAMPLE_OFFSET, sampleOffset);
                    channel.play();
                });
            });
        }

        /**
         * Until the handle has arrived this does nothing. The channel keeps the position captured
         * in start.
         */
        private void updatePosition(Vec3 position) {
            ChannelAccess.ChannelHandle current = handle;
            if (current != null) {
                current.execute(channel -> channel.setSelfPosition(position));
            }
        }

        private synchronized void stop() {
            active = false;
            ChannelAccess.ChannelHandle current = handle;
            if (current != null) {
                current.release();
            }
            handle = null;
        }
    }
}
