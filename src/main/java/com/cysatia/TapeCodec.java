/*
 * Packs captured video frames into a compact tape byte format and turns those bytes back into
 * frames that can be played by tick. Encoding walks the frames in order and makes each packet
 * either a full RGB keyframe or a delta that holds only the 4x4 blocks that differ from the
 * previous frame. Each packet is deflated, and all packets are written after a fixed header.
 * Decoding checks only the header and packet table and keeps the packets compressed. A Playback
 * holds one reusable pixel buffer, inflates and applies packets forward up to the requested tick,
 * and starts again from the first packet when asked for an earlier tick.
 */
package com.cysatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.util.FastColor;

public final class TapeCodec {
	private static final int MAGIC = 0x56544331;
	private static final int VERSION = 1;
	private static final int BLOCK_SIZE = 4;
	private static final int KEYFRAME_INTERVAL = 20;
	/**
	 * A block counts as changed when the mean per-channel difference reaches this value, or when
	 * one pixel's summed RGB difference reaches MAX_PIXEL_DELTA_THRESHOLD.
	 */
	private static final int AVERAGE_CHANNEL_DELTA_THRESHOLD = 1;
	private static final int MAX_PIXEL_DELTA_THRESHOLD = 10;
	private static final int MAX_DIMENSION = 1024;
	private static final int MAX_FRAME_COUNT = 250_000;
	/**
	 * These bounds let decode and inflate reject oversized frames before allocating. A 1024x1024
	 * keyframe is 3,145,728 raw bytes and the largest 4x4-block delta for that size is 3,276,802
	 * bytes, so both stay under the raw limit.
	 */
	private static final int MAX_RAW_FRAME_BYTES = 4_145_728;
	private static final int MAX_COMPRESSED_FRAME_BYTES = 4_211_264;

	private TapeCodec() {
	}

	/**
	 * Returns an empty array when there are no frames, and decode maps that back to
	 * DecodedTape.EMPTY. The first frame is always a keyframe because previous starts as null, and
	 * each later frame is a delta against the frame just before it. An IOException, such as one
	 * for a frame of the wrong size, becomes an UncheckedIOException.
	 */
	public static byte[] encode(RecordingMode mode, List<CapturedVideoFrame> frames) {
		if (frames.isEmpty()) {
			return new byte[0];
		}
		int[] previous = null;
		List<FramePacket> packets = new ArrayList<>(frames.size());
		try {
			for (int i = 0; i < frames.size(); i++) {
				CapturedVideoFrame frame = frames.get(i);
				packets.add(encodePacket(frame.tick(), i, mode, previous, frame.pixels()));
				previous = frame.pixels();
			}
			return writeEncodedTape(mode, packets);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to encode tape", e);
		}
	}

	/**
	 * A keyframe is chosen when there is no previous frame or when frameIndex is a multiple of
	 * KEYFRAME_INTERVAL, so for indices 0..45 the keyframes fall at 0, 20 and 40. rawLength
	 * records the uncompressed size, which lets decode validate it and lets inflate size its
	 * buffer exactly. Throws if either array does not hold width*height pixels.
	 */
	public static FramePacket encodePacket(int tick, int frameIndex, RecordingMode mode, int[] previous, int[] current) throws IOException {
		int expectedPixels = mode.width() * mode.height();
		if (current == null || current.length != expectedPixels || (previous != null && previous.length != expectedPixels)) {
			throw new IOException("Camcorder frame dimensions do not match recording mode " + mode.id());
		}
		boolean keyframe = previous == null || frameIndex % KEYFRAME_INTERVAL == 0;
		byte[] rawFrame = keyframe
				? encodeKeyframe(current)
				: encodeDelta(previous, current, mode.width(), mode.height());
		return new FramePacket(tick, keyframe, rawFrame.length, deflate(rawFrame));
	}

	/**
	 * The layout is big-endian: int magic, byte version, short width, short height, byte block
	 * size, byte keyframe interval and int packet count. Each packet follows as int tick, boolean
	 * keyframe, int raw length, int compressed length and then the compressed bytes. decode reads
	 * the same fields in the same order, so the two methods must change together.
	 */
	public static byte[] writeEncodedTape(RecordingMode mode, List<FramePacket> packets) throws IOException {
		if (packets.isEmpty()) {
			return new byte[0];
		}
		if (packets.size() > MAX_FRAME_COUNT) {
			throw new IOException("Tape contains too many frames: " + packets.size());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(MAGIC);
		data.writeByte(VERSION);
		data.writeShort(mode.width());
		data.writeShort(mode.height());
		data.writeByte(BLOCK_SIZE);
		data.writeByte(KEYFRAME_INTERVAL);
		data.writeInt(packets.size());
		for (FramePacket packet : packets) {
			data.writeInt(packet.tick());
			data.writeBoolean(packet.keyframe());
			data.writeInt(packet.rawLength());
			data.writeInt(packet.compressedData().length);
			data.write(packet.compressedData());
		}
		return out.toByteArray();
	}

	/**
	 * Validates the whole structure without inflating any frame. Any failure, including arithmetic
	 * or allocation exceptions, is logged and returned as DecodedTape.EMPTY rather than thrown. An
	 * unknown magic or version returns EMPTY without logging.
	 */
	public static DecodedTape decode(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return DecodedTape.EMPTY;
		}
		try {
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
			if (data.readInt() != MAGIC) {
				return DecodedTape.EMPTY;
			}
			int version = data.readUnsignedByte();
			if (version != VERSION) {
				return DecodedTape.EMPTY;
			}
			int width = data.readUnsignedShort();
			int height = data.readUnsignedShort();
			int blockSize = data.readUnsignedByte();
			int keyframeInterval = data.readUnsignedByte();
			int frameCount = data.readInt();
			if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
				throw new IOException("Invalid tape dimensions: " + width + "x" + height);
			}
			if (blockSize <= 0 || blockSize > 64 || keyframeInterval <= 0) {
				throw new IOException("Invalid tape codec parameters");
			}
			if (frameCount <= 0 || frameCount > MAX_FRAME_COUNT) {
				throw new IOException("Invalid tape frame count: " + frameCount);
			}
			// A keyframe is exactly three bytes per pixel. A delta may be any length from 2 bytes
			// (just a zero block count) up to the all-blocks maximum.
			int keyframeLength = Math.multiplyExact(Math.multiplyExact(width, height), 3);
			int maxDeltaLength = maxDeltaLength(width, height, blockSize);
			List<FramePacket> packets = new ArrayList<>(frameCount);
			int previousTick = -1;
			for (int i = 0; i < frameCount; i++) {
				int tick = data.readInt();
				boolean keyframe = data.readBoolean();
				int rawLength = data.readInt();
				int compressedLength = data.readInt();
				// Equal ticks are accepted here; isCompatible is stricter and requires ticks that
				// strictly increase.
				if (tick < 0 || tick < previousTick) {
					throw new IOException("Tape frame timeline is not ordered");
				}
				if (keyframe ? rawLength != keyframeLength : rawLength < 2 || rawLength > maxDeltaLength) {
					throw new IOException("Invalid raw tape frame length: " + rawLength);
				}
				// Checking against available() stops a forged length from starting a large read
				// past the end of the input.
				if (compressedLength <= 0 || compressedLength > MAX_COMPRESSED_FRAME_BYTES || compressedLength > data.available()) {
					throw new IOException("Invalid compressed tape frame length: " + compressedLength);
				}
				byte[] compressed = data.readNBytes(compressedLength);
				packets.add(new FramePacket(tick, keyframe, rawLength, compressed));
				previousTick = tick;
			}
			// Playback needs the first packet to be a keyframe, because deltas only patch blocks
			// on top of earlier pixels. available() must be zero so that nothing follows the last
			// packet.
			if (!packets.get(0).keyframe() || data.available() != 0) {
				throw new IOException("Tape is missing its initial keyframe or contains trailing data");
			}
			return new DecodedTape(width, height, blockSize, keyframeInterval, List.copyOf(packets));
		} catch (IOException | RuntimeException e) {
			CysaTia.LOGGER.warn("Ignoring invalid encoded cassette video: {}", e.getMessage());
			return DecodedTape.EMPTY;
		}
	}

	/**
	 * Requires the tape's size and block size to match the mode, and keeps the packet count and
	 * every tick below a bound derived from the duration. For durationTicks 100 and frameRate 20,
	 * timelineTicks is 101, expectedFrames is (2020 + 19) / 20 = 101, and maximumFrames is 101 +
	 * 20 + 2 = 123. So the tape passes with at most 123 packets whose ticks strictly increase
	 * within 0..122.
	 */
	public static boolean isCompatible(DecodedTape tape, RecordingMode mode, int frameRate, int durationTicks) {
		if (tape == null || tape.isEmpty() || tape.width() != mode.width() || tape.height() != mode.height()
				|| tape.blockSize() != BLOCK_SIZE) {
			return false;
		}
		long timelineTicks = Math.max(0, durationTicks) + 1L;
		// Ticks are scaled to frameRate frames per 20 ticks, and the +19 rounds the result up.
		long expectedFrames = (timelineTicks * frameRate + 19L) / 20L;
		long maximumFrames = Math.min(MAX_FRAME_COUNT, expectedFrames + frameRate + 2L);
		if (tape.packets().size() > maximumFrames) {
			return false;
		}
		int previousTick = -1;
		for (FramePacket packet : tape.packets()) {
			if (packet == null || packet.tick() <= previousTick || packet.tick() >= maximumFrames) {
				return false;
			}
			previousTick = packet.tick();
		}
		return true;
	}

	/**
	 * The worst-case delta is a 2-byte count plus, for each block, a 2-byte index and
	 * blockSize*blockSize RGB triples. With blockSize 4 that is 50 bytes per block, so a 1024x1024
	 * tape with 256*256 blocks gives 2 + 65536*50 = 3,276,802. The arithmetic is in long so large
	 * sizes cannot wrap before the limit check.
	 */
	private static int maxDeltaLength(int width, int height, int blockSize) throws IOException {
		long blocksX = ((long) width + blockSize - 1L) / blockSize;
		long blocksY = ((long) height + blockSize - 1L) / blockSize;
		long bytesPerBlock = 2L + (long) blockSize * blockSize * 3L;
		long maximum = 2L + blocksX * blocksY * bytesPerBlock;
		if (maximum > MAX_RAW_FRAME_BYTES) {
			throw new IOException("Tape delta frame is too large");
		}
		return (int) maximum;
	}

	/**
	 * Stores three bytes per pixel in row-major order. Alpha is dropped here, and applyKeyframe
	 * sets it back to 255.
	 */
	private static byte[] encodeKeyframe(int[] pixels) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(pixels.length * 3);
		DataOutputStream data = new DataOutputStream(out);
		for (int pixel : pixels) {
			data.writeByte(FastColor.ARGB32.red(pixel));
			data.writeByte(FastColor.ARGB32.green(pixel));
			data.writeByte(FastColor.ARGB32.blue(pixel));
		}
		return out.toByteArray();
	}

	/**
	 * The delta starts with an unsigned short count of changed blocks. Each block then gets a
	 * short index (row-major over the block grid) followed by its pixels' RGB bytes, row by row.
	 * Edge blocks are clipped: a width of 10 gives blocksX 3, and the last column is only 2 pixels
	 * wide. applyDelta clips the same way, so it reads the right number of bytes.
	 */
	private static byte[] encodeDelta(int[] previous, int[] current, int width, int height) throws IOException {
		int blocksX = (width + BLOCK_SIZE - 1) / BLOCK_SIZE;
		int blocksY = (height + BLOCK_SIZE - 1) / BLOCK_SIZE;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// The blocks are gathered first because the count must be written before any block data.
		List<Integer> changedBlocks = new ArrayList<>();
		for (int by = 0; by < blocksY; by++) {
			for (int bx = 0; bx < blocksX; bx++) {
				if (blockChanged(previous, current, width, height, bx, by)) {
					changedBlocks.add(by * blocksX + bx);
				}
			}
		}
		data.writeShort(changedBlocks.size());
		for (int blockIndex : changedBlocks) {
			int bx = blockIndex % blocksX;
			int by = blockIndex / blocksX;
			data.writeShort(blockIndex);
			int startX = bx * BLOCK_SIZE;
			int startY = by * BLOCK_SIZE;
			int blockWidth = Math.min(BLOCK_SIZE, width - startX);
			int blockHeight = Math.min(BLOCK_SIZE, height - startY);
			for (int y = 0; y < blockHeight; y++) {
				for (int x = 0; x < blockWidth; x++) {
					int pixel = current[(startY + y) * width + startX + x];
					data.writeByte(FastColor.ARGB32.red(pixel));
					data.writeByte(FastColor.ARGB32.green(pixel));
					data.writeByte(FastColor.ARGB32.blue(pixel));
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Sums the absolute R, G and B differences over the block's pixels, clipped at the frame edge.
	 * For a full 4x4 block samples is 48, so with integer division the mean test fires once the
	 * total difference reaches 48. Separately, any single pixel whose three channel differences
	 * add up to 10 or more marks the block as changed. An empty block range also counts as
	 * changed.
	 */
	private static boolean blockChanged(int[] previous, int[] current, int width, int height, int blockX, int blockY) {
		int startX = blockX * BLOCK_SIZE;
		int startY = blockY * BLOCK_SIZE;
		int maxX = Math.min(width, startX + BLOCK_SIZE);
		int maxY = Math.min(height, startY + BLOCK_SIZE);
		long diff = 0L;
		int maxPixelDiff = 0;
		int samples = 0;
		for (int y = startY; y < maxY; y++) {
			for (int x = startX; x < maxX; x++) {
				int index = y * width + x;
				int a = previous[index];
				int b = current[index];
				int redDelta = Math.abs(FastColor.ARGB32.red(a) - FastColor.ARGB32.red(b));
				int greenDelta = Math.abs(FastColor.ARGB32.green(a) - FastColor.ARGB32.green(b));
				int blueDelta = Math.abs(FastColor.ARGB32.blue(a) - FastColor.ARGB32.blue(b));
				diff += redDelta + greenDelta + blueDelta;
				maxPixelDiff = Math.max(maxPixelDiff, redDelta + greenDelta + blueDelta);
				samples += 3;
			}
		}
		return samples == 0 || diff / samples >= AVERAGE_CHANNEL_DELTA_THRESHOLD || maxPixelDiff >= MAX_PIXEL_DELTA_THRESHOLD;
	}

	/**
	 * Uses the fastest compression level and drains the output in 8 KB chunks until the stream is
	 * finished. end() then frees the native deflater.
	 */
	private static byte[] deflate(byte[] bytes) {
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		deflater.setInput(bytes);
		deflater.finish();
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			out.write(buffer, 0, count);
		}
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Inflates into a buffer of exactly expectedLength bytes. It succeeds only when the stream
	 * ends, fills the buffer completely and leaves no input unused. A stop because more input or a
	 * dictionary is needed falls through to that check and fails as a length mismatch. Other
	 * exceptions, such as a DataFormatException from bad data, are wrapped in an IOException, and
	 * the inflater is ended in every case.
	 */
	private static byte[] inflate(byte[] bytes, int expectedLength) throws IOException {
		if (expectedLength <= 0 || expectedLength > MAX_RAW_FRAME_BYTES) {
			throw new IOException("Invalid inflated tape frame length: " + expectedLength);
		}
		Inflater inflater = new Inflater();
		inflater.setInput(bytes);
		byte[] out = new byte[expectedLength];
		try {
			int length = 0;
			while (!inflater.finished() && length < expectedLength) {
				int count = inflater.inflate(out, length, expectedLength - length);
				if (count == 0) {
					if (inflater.needsInput() || inflater.needsDictionary()) {
						break;
					}
					throw new IOException("Compressed tape frame made no progress");
				}
				length += count;
			}
			if (length != expectedLength || !inflater.finished() || inflater.getRemaining() != 0) {
				throw new IOException("Compressed tape frame length mismatch");
			}
			return out;
		} catch (Exception e) {
			if (e instanceof IOException ioException) {
				throw ioException;
			}
			throw new IOException("Invalid compressed tape frame", e);
		} finally {
			inflater.end();
		}
	}

	/**
	 * rawLength is the uncompressed size of compressedData, and inflate requires the inflated data
	 * to match it exactly.
	 */
	public record FramePacket(int tick, boolean keyframe, int rawLength, byte[] compressedData) {
	}

	/**
	 * Holds the header fields and the packets, still compressed. EMPTY stands for any missing or
	 * rejected tape.
	 */
	public record DecodedTape(int width, int height, int blockSize, int keyframeInterval, List<FramePacket> packets) {
		public static final DecodedTape EMPTY = new DecodedTape(0, 0, BLOCK_SIZE, KEYFRAME_INTERVAL, List.of());

		public Playback newPlayback() {
			return new Playback(this);
		}

		/**
		 * Replays every packet in order through one Playback. Each result is copied because the
		 * playback returns the same array every time and keeps overwriting it.
		 */
		public List<CapturedVideoFrame> toCapturedFrames() {
			if (this.isEmpty()) {
				return List.of();
			}
			Playback playback = this.newPlayback();
			List<CapturedVideoFrame> frames = new ArrayList<>(this.packets.size());
			for (FramePacket packet : this.packets) {
				int[] pixels = Arrays.copyOf(playback.frameForTick(packet.tick()), this.width * this.height);
				frames.add(new CapturedVideoFrame(packet.tick(), this.width, this.height, pixels));
			}
			return List.copyOf(frames);
		}

		public boolean isEmpty() {
			return this.packets.isEmpty() || this.width <= 0 || this.height <= 0;
		}
	}

	public static final class Playback {
		private final DecodedTape tape;
		private final int[] pixels;
		private int frameIndex = -1;
		private int appliedTick = Integer.MIN_VALUE;
		private boolean loggedCorruption;

		private Playback(DecodedTape tape) {
			this.tape = tape;
			this.pixels = new int[Math.max(0, tape.width() * tape.height())];
		}

		/**
		 * Returns the picture for the latest packet whose tick is at or before the given tick.
		 * Moving forward applies only the new packets. Asking for a tick earlier than the last
		 * applied one clears the buffer to opaque black and replays from the first packet. The
		 * returned array is the live buffer, so it changes on the next call.
		 */
		public int[] frameForTick(int tick) {
			if (this.tape.isEmpty()) {
				return this.pixels;
			}
			if (tick < this.appliedTick) {
				Arrays.fill(this.pixels, 0xFF000000);
				this.frameIndex = -1;
				this.appliedTick = Integer.MIN_VALUE;
			}
			while (this.frameIndex + 1 < this.tape.packets().size() && this.tape.packets().get(this.frameIndex + 1).tick() <= tick) {
				this.apply(this.tape.packets().get(++this.frameIndex));
			}
			return this.pixels;
		}

		/**
		 * A corrupt packet is skipped but still advances appliedTick, so the picture keeps its
		 * earlier pixels. The warning is logged only once per Playback.
		 */
		private void apply(FramePacket packet) {
			try {
				byte[] raw = inflate(packet.compressedData(), packet.rawLength());
				if (packet.keyframe()) {
					this.applyKeyframe(raw);
				} else {
					this.applyDelta(raw);
				}
				this.appliedTick = packet.tick();
			} catch (IOException e) {
				if (!this.loggedCorruption) {
					CysaTia.LOGGER.warn("Skipping corrupt cassette video frame: {}", e.getMessage());
					this.loggedCorruption = true;
				}
				this.appliedTick = packet.tick();
			}
		}

		private void applyKeyframe(byte[] raw) throws IOException {
			int expected = this.tape.width() * this.tape.height() * 3;
			if (raw.length != expected) {
				throw new IOException("Invalid keyframe length");
			}
			int src = 0;
			for (int i = 0; i < this.pixels.length; i++) {
				int r = raw[src++] & 0xFF;
				int g = raw[src++] & 0xFF;
				int b = raw[src++] & 0xFF;
				this.pixels[i] = FastColor.ARGB32.color(255, r, g, b);
			}
		}

		/**
		 * Reads the layout written by encodeDelta, using the tape's own block size. It throws on
		 * an out-of-range count or index, on a short read (EOFException) or on leftover bytes, and
		 * apply then skips the packet. Blocks written before the failure stay applied.
		 */
		private void applyDelta(byte[] raw) throws IOException {
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(raw));
			int changedBlocks = data.readUnsignedShort();
			int blocksX = (this.tape.width() + this.tape.blockSize() - 1) / this.tape.blockSize();
			int blocksY = (this.tape.height() + this.tape.blockSize() - 1) / this.tape.blockSize();
			if (changedBlocks > blocksX * blocksY) {
				throw new IOException("Invalid changed block count");
			}
			for (int i = 0; i < changedBlocks; i++) {
				int blockIndex = data.readUnsignedShort();
				if (blockIndex >= blocksX * blocksY) {
					throw new IOException("Invalid tape block index");
				}
				int bx = blockIndex % blocksX;
				int by = blockIndex / blocksX;
				int startX = bx * this.tape.blockSize();
				int startY = by * this.tape.blockSize();
				int blockWidth = Math.min(this.tape.blockSize(), this.tape.width() - startX);
				int blockHeight = Math.min(this.tape.blockSize(), this.tape.height() - startY);
				for (int y = 0; y < blockHeight; y++) {
					for (int x = 0; x < blockWidth; x++) {
						int r = data.readUnsignedByte();
						int g = data.readUnsignedByte();
						int b = data.readUnsignedByte();
						this.pixels[(startY + y) * this.tape.width() + startX + x] = FastColor.ARGB32.color(255, r, g, b);
					}
				}
			}
			if (data.available() != 0) {
				throw new IOException("Trailing delta frame data");
			}
		}
	}
}
