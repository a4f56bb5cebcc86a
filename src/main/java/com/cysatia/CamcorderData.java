/*
 * Immutable camcorder state that is saved through a codec and sent over the network; each
 * transition returns a new instance instead of changing this one. Recording depends on a loaded
 * tape: tick grows the tape only while recording is set and the tape is non-empty. Closing the
 * viewfinder also clears recording and pause. Remaining time is counted against the tape's own
 * limit, or against the configured limit for the current mode when no tape is loaded.
 */
package com.cysatia;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record CamcorderData(RecordingMode mode, boolean viewfinderOpen, boolean recording, boolean paused, RecordingData loadedTape) {
    /**
     * Starting state: SP mode, viewfinder closed, not recording or paused, and the empty tape.
     */
    public static final CamcorderData DEFAULT = new CamcorderData(RecordingMode.SP, false, false, false, RecordingData.EMPTY);

    public static final Codec<CamcorderData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RecordingMode.CODEC.fieldOf("mode").forGetter(CamcorderData::mode),
            Codec.BOOL.fieldOf("viewfinder_open").forGetter(CamcorderData::viewfinderOpen),
            Codec.BOOL.fieldOf("recording").forGetter(CamcorderData::recording),
            Codec.BOOL.fieldOf("paused").forGetter(CamcorderData::paused),
            RecordingData.CODEC.fieldOf("loaded_tape").forGetter(CamcorderData::loadedTape)
    ).apply(instance, CamcorderData::new));

    /**
     * The field order here must match the constructor's parameter order, because composite decodes
     * the fields in sequence and passes them positionally.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CamcorderData> STREAM_CODEC = StreamCodec.composite(
            RecordingMode.STREAM_CODEC,
            CamcorderData::mode,
            ByteBufCodecs.BOOL,
            CamcorderData::viewfinderOpen,
            ByteBufCodecs.BOOL,
            CamcorderData::recording,
            ByteBufCodecs.BOOL,
            CamcorderData::paused,
            RecordingData.STREAM_CODEC,
            CamcorderData::loadedTape,
            CamcorderData::new
    );

    public CamcorderData openViewfinder() {
        return new CamcorderData(mode, true, recording, paused, loadedTape);
    }

    public CamcorderData closeViewfinder() {
        // Closing also forces recording and paused to false, so a closed viewfinder never keeps
        // recording.
        return new CamcorderData(mode, false, false, false, loadedTape);
    }

    public CamcorderData withMode(RecordingMode newMode) {
        return new CamcorderData(newMode, viewfinderOpen, recording, paused, loadedTape);
    }

    public CamcorderData startRecording(RecordingData tape) {
        // Takes its mode from the tape, so the camcorder mode follows whichever tape starts
        // recording, and recording always opens the viewfinder.
        return new CamcorderData(tape.mode(), true, true, false, tape);
    }

    public CamcorderData stopRecording() {
        return new CamcorderData(mode, true, false, false, loadedTape);
    }

    /**
     * Ejecting stops recording and pause but leaves the viewfinder as it was.
     */
    public CamcorderData ejectTape() {
        return new CamcorderData(mode, viewfinderOpen, false, false, RecordingData.EMPTY);
    }

    public CamcorderData tick(int sample, RecordedFrameSample frame) {
        // While recording with a tape, each tick appends the sample through advance and clears
        // paused; in any other state the same instance is returned unchanged.
        if (recording && !loadedTape.isEmpty()) {
            return new CamcorderData(mode, viewfinderOpen, true, false, loadedTape.advance(sample));
        }
        return this;
    }

    public boolean hasLoadedTape() {
        return !loadedTape.isEmpty();
    }

    public int usedTicks() {
        return loadedTape.durationTicks();
    }

    public int remainingTicks() {
        // Without a tape, capacity is the mode's configured seconds times 20 ticks: 60 seconds
        // gives 1200, and with 1500 used ticks the result clamps to 0 instead of going negative.
        int capacity = hasLoadedTape() ? loadedTape.maxTicks() : CysaTiaConfig.maxSeconds(mode) * 20;
        return Math.max(0, capacity - usedTicks());
    }
}
