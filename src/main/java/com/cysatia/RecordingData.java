/*
 * Holds one cassette recording: id, mode, elapsed ticks, a running signature, captured frames and
 * frame-rate and tick limits, with codecs for saving and network transfer. Every construction
 * path, decoding and advance included, passes through the compact constructor, which normalizes
 * all values.
 */
package com.cysatia;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record RecordingData(
	UUID id,
	RecordingMode mode,
	int durationTicks,
	int signature,
	List<RecordedFrameSample> frames,
	int frameRate,
	int maxTicks
) {
	private static final UUID EMPTY_ID = new UUID(0L, 0L);
	/**
	 * EMPTY carries EMPTY_ID, which isEmpty tests for.
	 */
	public static final RecordingData EMPTY = new RecordingData(EMPTY_ID, RecordingMode.SP, 0, 0, List.of());

	public static final Codec<RecordingData> CODEC = RecordCodecBuilder.create(instance -> instance
		.group(
			UUIDUtil.CODEC.fieldOf("id").forGetter(RecordingData::id),
			RecordingMode.CODEC.fieldOf("mode").forGetter(RecordingData::mode),
			Codec.INT.fieldOf("duration_ticks").forGetter(RecordingData::durationTicks),
			Codec.INT.optionalFieldOf("signature", 0).forGetter(RecordingData::signature),
			RecordedFrameSample.CODEC.listOf().optionalFieldOf("frames", List.of()).forGetter(RecordingData::frames),
			Codec.INT.optionalFieldOf("frame_rate", 0).forGetter(RecordingData::frameRate),
			Codec.INT.optionalFieldOf("max_ticks", 0).forGetter(RecordingData::maxTicks))
		.apply(
			instance,
			RecordingData::new));

	/**
	 * decode and encode must keep the same field order; frame lists are capped at 10,000.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RecordingData> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public RecordingData decode(final RegistryFriendlyByteBuf buffer) {
			final UUID id = UUIDUtil.STREAM_CODEC.decode(buffer);
			final RecordingMode mode = RecordingMode.STREAM_CODEC.decode(buffer);
			final int durationTicks = ByteBufCodecs.VAR_INT.decode(buffer);
			final int signature = ByteBufCodecs.VAR_INT.decode(buffer);
			final List<RecordedFrameSample> frames = ByteBufCodecs
				.collection(ArrayList::new, RecordedFrameSample.STREAM_CODEC, 10_000)
				.decode(buffer);
			final int frameRate = ByteBufCodecs.VAR_INT.decode(buffer);
			final int maxTicks = ByteBufCodecs.VAR_INT.decode(buffer);
			return new RecordingData(id, mode, durationTicks, signature, frames, frameRate, maxTicks);
		}

		@Override
		public void encode(final RegistryFriendlyByteBuf buffer, final RecordingData value) {
			UUIDUtil.STREAM_CODEC.encode(buffer, value.id());
			RecordingMode.STREAM_CODEC.encode(buffer, value.mode());
			ByteBufCodecs.VAR_INT.encode(buffer, value.durationTicks());
			ByteBufCodecs.VAR_INT.encode(buffer, value.signature());
			ByteBufCodecs.collection(ArrayList::new, RecordedFrameSample.STREAM_CODEC, 10_000).encode(buffer, new ArrayList<>(value.frames()));
			ByteBufCodecs.VAR_INT.encode(buffer, value.frameRate());
			ByteBufCodecs.VAR_INT.encode(buffer, value.maxTicks());
		}
	};

	/**
	 * mode is defaulted before its limits are read, and maxTicks is settled before durationTicks
	 * is clamped to it, so a duration of -5 becomes 0.
	 */
	public RecordingData {
		mode = mode == null ? RecordingMode.SP : mode;
		frames = frames == null ? List.of() : List.copyOf(frames);
		frameRate = frameRate > 0 ? frameRate : mode.frameRate();
		maxTicks = maxTicks > 0 ? maxTicks : mode.maxTicks();
		durationTicks = Math.max(0, Math.min(durationTicks, maxTicks));
	}

	public RecordingData(final UUID id, final RecordingMode mode, final int durationTicks, final int signature, final List<RecordedFrameSample> frames) {
		this(id, mode, durationTicks, signature, frames, mode.frameRate(), mode.maxTicks());
	}

	/**
	 * Converts configured seconds to ticks at 20 per second: 30 seconds gives 600.
	 */
	public static RecordingData newCassette(final UUID id, final RecordingMode mode) {
		return new RecordingData(id, mode, 0, 0, List.of(), CysaTiaConfig.frameRate(mode), CysaTiaConfig.maxSeconds(mode) * 20);
	}

	/**
	 * At maxTicks the duration stops but the signature, signature*31+sample with int wraparound,
	 * still changes.
	 */
	public RecordingData advance(final int sample) {
		final int nextDuration = Math.min(this.maxTicks, Math.max(0, this.durationTicks) + 1);
		return new RecordingData(this.id, this.mode, nextDuration, this.signature * 31 + sample, this.frames, this.frameRate, this.maxTicks);
	}

	public boolean isEmpty() {
		return this.id == null || EMPTY_ID.equals(this.id);
	}

	/**
	 * Scans all frames for the latest tick at or before the given one, so the list needs no order;
	 * null frames are skipped, an earlier entry wins a tie, and null means none qualify.
	 */
	public RecordedFrameSample frameAtTick(final int tick) {
		if (this.frames.isEmpty()) {
			return null;
		}
		RecordedFrameSample selected = null;
		for (final RecordedFrameSample frame : this.frames) {
			if (frame != null && frame.tick() <= tick && (selected == null || frame.tick() > selected.tick())) {
				selected = frame;
			}
		}
		return selected;
	}

	/**
	 * 30 ticks gives 1.5 seconds.
	 */
	public double durationSeconds() {
		return this.durationTicks / 20.0D;
	}
}
