/*
 * Defines the two camcorder recording presets, each fixing a 400x400 frame size, a frame rate and
 * a length cap, plus codecs that carry a preset by its lowercase id. Decoding and toggling both
 * stay within the two presets, falling back to SP.
 */
package com.cysatia;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public enum RecordingMode {
	SP("sp", 400, 400, 30, 2 * 60),
	EP("ep", 400, 400, 15, 4 * 60);

	/**
	 * Both codecs decode through byName, so an unknown or differently cased id yields SP instead
	 * of a decode error.
	 */
	public static final Codec<RecordingMode> CODEC = Codec.STRING.xmap(RecordingMode::byName, RecordingMode::id);
	public static final StreamCodec<ByteBuf, RecordingMode> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(RecordingMode::byName, RecordingMode::id);

	private final String id;
	private final int width;
	private final int height;
	private final int frameRate;
	private final int maxSeconds;

	RecordingMode(final String id, final int width, final int height, final int frameRate, final int maxSeconds) {
		this.id = id;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.maxSeconds = maxSeconds;
	}

	public String id() {
		return this.id;
	}

	public int width() {
		return this.width;
	}

	public int height() {
		return this.height;
	}

	public int frameRate() {
		return this.frameRate;
	}

	public int maxSeconds() {
		return this.maxSeconds;
	}

	/**
	 * Converts the cap to ticks at 20 per second: SP gives 120 * 20 = 2400, EP gives 240 * 20 =
	 * 4800.
	 */
	public int maxTicks() {
		return this.maxSeconds * 20;
	}

	public RecordingMode next() {
		return this == SP ? EP : SP;
	}

	/**
	 * Matching ignores case because the name is upper-cased with the root locale; null or
	 * unmatched names return SP.
	 */
	public static RecordingMode byName(final String name) {
		if (name == null) {
			return SP;
		}
		try {
			return RecordingMode.valueOf(name.toUpperCase(Locale.ROOT));
		} catch (final IllegalArgumentException ignored) {
			return SP;
		}
	}
}
