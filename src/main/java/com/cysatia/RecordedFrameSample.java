/*
 * Renders a 16 by 16 low-resolution view of what a server player is looking at, stored as one long
 * of 4-bit palette indices per row, with codecs for saving and for network transfer. capture
 * builds a camera basis from the player's eye, and for each pixel samplePaletteIndex casts four
 * offset rays through tracePaletteIndex, which quantizes a hit block's map colour or a sky or
 * ground gradient. colorIndexAt, width and height read the rows back.
 */
package com.cysatia;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public record RecordedFrameSample(int tick, List<Long> packedRows) {
	public static final int WIDTH = 16;
	public static final int HEIGHT = 16;

	public static final Codec<RecordedFrameSample> CODEC = RecordCodecBuilder.create(instance -> instance
		.group(
			Codec.INT.fieldOf("tick").forGetter(RecordedFrameSample::tick),
			Codec.LONG.listOf().fieldOf("packed_rows").forGetter(RecordedFrameSample::packedRows))
		.apply(instance, RecordedFrameSample::new));
	/**
	 * The network form rejects row lists longer than HEIGHT.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RecordedFrameSample> STREAM_CODEC = StreamCodec
		.composite(
			ByteBufCodecs.VAR_INT,
			RecordedFrameSample::tick,
			ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.VAR_LONG, HEIGHT),
			RecordedFrameSample::packedRows,
			RecordedFrameSample::new);

	public static RecordedFrameSample capture(final int tick, final ServerPlayer player) {
		final List<Long> rows = new ArrayList<>(HEIGHT);
		final Vec3 eye = player.getEyePosition();
		final Vec3 forward = player.getViewVector(1.0F).normalize();
		final Vec3 up = player.getUpVector(1.0F).normalize();
		// forward × up gives the horizontal screen axis; all three axes are normalized so u and v
		// offsets scale evenly.
		final Vec3 right = forward.cross(up).normalize();
		// tan(35°) ≈ 0.70 puts the grid's edge 35 degrees off centre on both axes.
		final double fovScale = Math.tan(Math.toRadians(35.0D));

		for (int y = 0; y < HEIGHT; y++) {
			// Each row packs one 4-bit palette index per pixel into a long.
			long packed = 0L;
			for (int x = 0; x < WIDTH; x++) {
				final int paletteIndex = samplePaletteIndex(player, eye, forward, up, right, fovScale, x, y);
				// Pixel x takes bits 4x to 4x+3, so the 16 pixels fill all 64 bits; this needs
				// every index to be below 16.
				packed |= (long) paletteIndex << (x * 4);
			}
			rows.add(packed);
		}
		return new RecordedFrameSample(tick, List.copyOf(rows));
	}

	/**
	 * Clamps x to width and y to the stored rows, so with 16 rows (20, -3) reads pixel (15, 0); an
	 * empty sample reads as 0.
	 */
	public int colorIndexAt(final int x, final int y) {
		if (this.packedRows.isEmpty()) {
			return 0;
		}
		final int width = this.width();
		final int sourceX = Math.min(width - 1, Math.max(0, x));
		final int sourceY = Math.min(this.packedRows.size() - 1, Math.max(0, y));
		return (int) ((this.packedRows.get(sourceY) >> (sourceX * 4)) & 0xFL);
	}

	/**
	 * Eight or fewer rows count as 8 pixels wide.
	 */
	public int width() {
		return this.packedRows.size() <= 8 ? 8 : WIDTH;
	}

	/**
	 * Snaps the row count down to 16, 8, or the count itself below 8, never less than 1.
	 */
	public int height() {
		if (this.packedRows.size() >= HEIGHT) {
			return HEIGHT;
		}
		if (this.packedRows.size() >= 8) {
			return 8;
		}
		return Math.max(1, this.packedRows.size());
	}

	// Traces a 2x2 grid of rays per pixel and keeps the most frequent palette index.
	private static int samplePaletteIndex(final ServerPlayer player, final Vec3 eye, final Vec3 forward, final Vec3 up, final Vec3 right, final double fovScale, final int pixelX, final int pixelY) {
		// One counter per 4-bit index; the quantizer must return 0 to 15 or this indexing throws.
		final int[] buckets = new int[16];
		final double[] offsets = { -0.25D, 0.25D };
		int bestBucket = 0;
		int bestCount = -1;

		for (final double oy : offsets) {
			for (final double ox : offsets) {
				// pixelX 0 with ox -0.25 gives (0.25/16)*2-1 = -0.96875; pixelX 15 with ox 0.25
				// gives 0.96875.
				final double u = ((pixelX + 0.5D + ox) / WIDTH) * 2.0D - 1.0D;
				final double v = ((pixelY + 0.5D + oy) / HEIGHT) * 2.0D - 1.0D;
				// v is negated because row 0 is the top of the image.
				final Vec3 direction = forward
					.add(right.scale(u * fovScale))
					.add(up.scale(-v * fovScale))
					.normalize();
				final Vec3 end = eye.add(direction.scale(32.0D));
				final int paletteIndex = tracePaletteIndex(player, eye, end, direction);
				buckets[paletteIndex]++;
				// Strict greater-than lets the index that reached a tied count first win: four
				// distinct hits return the first ray's index, and A, B, A, B returns A.
				if (buckets[paletteIndex] > bestCount) {
					bestCount = buckets[paletteIndex];
					bestBucket = paletteIndex;
				}
			}
		}
		return bestBucket;
	}

	private static int tracePaletteIndex(final ServerPlayer player, final Vec3 start, final Vec3 end, final Vec3 direction) {
		final BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		if (hit.getType() == HitResult.Type.BLOCK) {
			final BlockPos pos = hit.getBlockPos();
			final BlockState state = player.level().getBlockState(pos);
			final MapColor color = state.getMapColor(player.level(), pos);
			final int rgb = color.calculateRGBColor(MapColor.Brightness.NORMAL);
			return RecordingPalette.quantize(rgb);
		}
		// direction.y -1..1 becomes 0..1, so a level ray gives 0.5.
		final double horizon = Mth.clamp((direction.y + 1.0D) * 0.5D, 0.0D, 1.0D);
		final int sky = blend(0xFF1A2B56, 0xFF9BD3FF, horizon);
		final int ground = blend(0xFF3B3126, 0xFF6B8C42, 1.0D - horizon);
		// Only the sign of direction.y picks sky or ground; rising rays move toward light blue,
		// and steeper downward rays move toward green.
		final int rgb = direction.y > 0.0D ? sky : ground;
		return RecordingPalette.quantize(rgb);
	}

	/**
	 * Lerps each RGB channel and drops alpha; 0x1A to 0x9B at 0.5 gives 90.
	 */
	private static int blend(final int a, final int b, final double amount) {
		final double t = Mth.clamp(amount, 0.0D, 1.0D);
		final int ar = (a >> 16) & 0xFF;
		final int ag = (a >> 8) & 0xFF;
		final int ab = a & 0xFF;
		final int br = (b >> 16) & 0xFF;
		final int bg = (b >> 8) & 0xFF;
		final int bb = b & 0xFF;
		final int r = (int) Mth.lerp(t, ar, br);
		final int g = (int) Mth.lerp(t, ag, bg);
		final int bl = (int) Mth.lerp(t, ab, bb);
		return (r << 16) | (g << 8) | bl;
	}
}
