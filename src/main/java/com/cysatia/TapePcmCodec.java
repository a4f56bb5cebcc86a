/*
 * Serializes a run of 16-bit PCM samples at a fixed 48 kHz rate, together with the sample offset
 * where the run starts, and reads it back. merge combines a stored track with a new segment: it
 * decodes both, lays them into one array and re-encodes the result as a track starting at sample
 * 0.
 */
package com.cysatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TapePcmCodec {
	private static final int MAGIC = 0x5643504D;
	private static final int VERSION = 1;
	public static final int SAMPLE_RATE = 48_000;
	private static final int MAX_SAMPLES = 172_896_000;
	public static final DecodedPcm EMPTY = new DecodedPcm(0, new short[0]);

	private TapePcmCodec() {
	}

	/**
	 * The header is five big-endian ints (20 bytes): magic, version, sample rate, start sample and
	 * count. Each sample is byte-swapped before writeShort, so the sample data ends up
	 * little-endian. The long sum keeps start + length from overflowing before the MAX_SAMPLES
	 * check.
	 */
	public static byte[] encode(int startSample, short[] samples) throws IOException {
		if (startSample < 0 || samples == null || samples.length == 0 || (long) startSample + samples.length > MAX_SAMPLES) {
			throw new IOException("Invalid cassette PCM segment");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(20 + samples.length * Short.BYTES);
		try (DataOutputStream output = new DataOutputStream(bytes)) {
			output.writeInt(MAGIC);
			output.writeInt(VERSION);
			output.writeInt(SAMPLE_RATE);
			output.writeInt(startSample);
			output.writeInt(samples.length);
			for (short sample : samples) {
				output.writeShort(Short.reverseBytes(sample));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Missing data or a wrong magic returns EMPTY without logging. Any other problem, such as a
	 * size that is not exactly two bytes per declared sample, is logged as an error and also
	 * returns EMPTY.
	 */
	public static DecodedPcm decode(byte[] data) {
		if (data == null || data.length == 0) {
			return EMPTY;
		}
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
			if (input.readInt() != MAGIC) {
				return EMPTY;
			}
			if (input.readInt() != VERSION || input.readInt() != SAMPLE_RATE) {
				throw new IOException("Unsupported cassette PCM format");
			}
			int startSample = input.readInt();
			int sampleCount = input.readInt();
			if (startSample < 0 || sampleCount <= 0 || sampleCount > MAX_SAMPLES
					|| (long) startSample + sampleCount > MAX_SAMPLES
					|| input.available() != sampleCount * Short.BYTES) {
				throw new IOException("Invalid cassette PCM length");
			}
			short[] samples = new short[sampleCount];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = Short.reverseBytes(input.readShort());
			}
			return new DecodedPcm(startSample, samples);
		} catch (IOException | RuntimeException error) {
			CysaTia.LOGGER.error("Failed to decode cassette PCM track", error);
			return EMPTY;
		}
	}

	/**
	 * The new segment overwrites the old track where they overlap, and any gap is filled with
	 * zeros. For an old track at 0 with 100 samples and a new one at 50 with 100 samples, end is
	 * 150: samples 0..49 come from the old track and 50..149 from the new one. An existing track
	 * that fails to decode is dropped, while an invalid delta throws.
	 */
	public static byte[] merge(byte[] existing, byte[] delta) throws IOException {
		DecodedPcm newTrack = decode(delta);
		if (newTrack.isEmpty()) {
			throw new IOException("Invalid cassette PCM segment");
		}
		DecodedPcm oldTrack = decode(existing);
		int end = newTrack.endSample();
		if (!oldTrack.isEmpty()) {
			end = Math.max(end, oldTrack.endSample());
		}
		short[] merged = new short[end];
		if (!oldTrack.isEmpty()) {
			System.arraycopy(oldTrack.samples(), 0, merged, oldTrack.startSample(), oldTrack.samples().length);
		}
		System.arraycopy(newTrack.samples(), 0, merged, newTrack.startSample(), newTrack.samples().length);
		return encode(0, merged);
	}

	public record DecodedPcm(int startSample, short[] samples) {
		public boolean isEmpty() {
			return this.samples.length == 0;
		}

		public int endSample() {
			return this.startSample + this.samples.length;
		}
	}
}
