/*
 * Presents a recording as a TV video source by drawing frames into a square DynamicTexture
 * registered under a unique id. On each render call it wraps the tick by the recording's duration,
 * re-checks the tape bytes in ClientTapeLibrary, and redraws only when the frame index or pause
 * state has changed. When a compatible tape decodes, its frames are scaled into the texture;
 * otherwise palette-indexed frame samples are drawn with an optional on-screen display. close
 * releases the texture once.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cysatia.RecordedFrameSample;
import com.cysatia.RecordingData;
import com.cysatia.RecordingPalette;
import com.cysatia.TapeCodec;
import com.cysatia.CysaTia;
import com.cysatia.CysaTiaConfig;

import java.util.concurrent.atomic.AtomicLong;

import net.mehvahdjukaar.moonlight.api.util.math.Vec2i;
import net.mehvahdjukaar.vista.client.CrtOverlay;
import net.mehvahdjukaar.vista.client.textures.TvScreenVertexConsumers;
import net.mehvahdjukaar.vista.client.video_source.IVideoSource;
import net.mehvahdjukaar.vista.common.tv.IntAnimationState;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class RecordedTapeVideoSource implements IVideoSource {
    /**
     * Appending a counter value to the texture id gives several sources for the same recording
     * distinct textures.
     */
    private static final AtomicLong NEXT_TEXTURE_ID = new AtomicLong();

    private final RecordingData recording;
    private final ResourceLocation textureId;
    private final DynamicTexture texture;
    private final int textureSize;
    private TapeCodec.DecodedTape decodedTape = TapeCodec.DecodedTape.EMPTY;
    private TapeCodec.Playback playback = decodedTape.newPlayback();
    /**
     * Compared by reference in refreshTape, so only a different array instance from the library
     * triggers a new decode.
     */
    private byte[] loadedTapeBytes;
    /**
     * Lets the first refreshTape decode even when the library returns null, which would otherwise
     * match the initial loadedTapeBytes.
     */
    private boolean tapeInitialized;
    private boolean encoded;
    /**
     * Starts at a value no frame index reaches, so the first render always draws.
     */
    private int lastFrame = Integer.MIN_VALUE;
    private boolean lastPaused;
    private boolean closed;

    public RecordedTapeVideoSource(final RecordingData recording) {
        this.recording = recording;
        this.textureSize = recording.mode().width();
        this.texture = new DynamicTexture(textureSize, textureSize, false);
        this.textureId = CysaTia.id("generated/" + recording.id() + "/"
                + Long.toUnsignedString(NEXT_TEXTURE_ID.getAndIncrement()));
        refreshTape();
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
    }

    public void close() {
        // Makes repeated close calls release the texture only once.
        if (closed) {
            return;
        }
        closed = true;
        Minecraft.getInstance().getTextureManager().release(textureId);
    }

    @Override
    public VertexConsumer getVideoFrameBuilder(
            final TVBlockEntity tv,
            final float partialTick,
            final MultiBufferSource bufferSource,
            final boolean muted,
            final Vec2i screenSize,
            final Vec2i textureSize,
            final int ticks,
            final boolean paused,
            final IntAnimationState staticAnim,
            final IntAnimationState brightnessAnim,
            final boolean powered) {
        // The TV block entity is not used; rendering depends only on the remaining arguments.
        return getVideoFrameBuilder(partialTick, bufferSource, muted, screenSize, textureSize, ticks,
                paused, staticAnim, brightnessAnim, powered);
    }

    @Override
    public VertexConsumer getVideoFrameBuilder(
            final float partialTick,
            final MultiBufferSource bufferSource,
            final boolean muted,
            final Vec2i screenSize,
            final Vec2i textureSize,
            final int ticks,
            final boolean paused,
            final IntAnimationState staticAnim,
            final IntAnimationState brightnessAnim,
            final boolean powered) {
        final int duration = Math.max(1, getVideoDuration());
        // floorMod keeps the tick in [0, duration) even for negative input, for example ticks -1
        // with duration 100 gives 99.
        final int playbackTick = Math.floorMod(ticks, duration);
        final int frameIndex = frameIndex(playbackTick, partialTick);
        // Runs before the change check because a new tape resets lastFrame, forcing a redraw on
        // the same call.
        refreshTape();
        if (frameIndex != lastFrame || paused != lastPaused) {
            updateTexture(playbackTick, frameIndex, paused);
            lastFrame = frameIndex;
            lastPaused = paused;
        }

        return TvScreenVertexConsumers.getSingleTextureVC(
                bufferSource, textureId,
                paused ? CrtOverlay.PAUSE : CrtOverlay.NONE,
                screenSize, staticAnim, brightnessAnim);
    }

    @Override
    public int getVideoDuration() {
        // At least 1, so the floorMod above never divides by zero.
        return Math.max(1, recording.durationTicks());
    }

    private int frameIndex(final int playbackTick, final float partialTicks) {
        final double mediaTicks = playbackTick + Math.max(0.0F, partialTicks);
        // Ticks are converted to frames at 20 ticks per second; with frameRate 10, tick 5 and
        // partial 0.5 give 5.5 * 10 / 20 = 2.75, floored to frame 2.
        return Math.max(0, (int) Math.floor(mediaTicks * recording.frameRate() / 20.0));
    }

    private void updateTexture(final int playbackTick, final int frameIndex, final boolean paused) {
        final NativeImage image = texture.getPixels();
        if (image == null) {
            return;
        }

        final RecordedFrameSample frame = recording.frameAtTick(playbackTick);
        // Clearing first leaves a dark background wherever the frame does not reach, such as the
        // leftover strip when the cells do not divide the texture size evenly.
        clear(image, 0xFF050505);
        // The tape path indexes by frame number, while the fallback path samples the recording by
        // tick.
        if (encoded) {
            renderEncodedFrame(image, frameIndex);
        } else if (frame != null) {
            renderFrame(image, frame);
            renderOsd(image, frame.tick(), paused);
        }
        texture.upload();
    }

    private void renderEncodedFrame(final NativeImage image, final int frameIndex) {
        if (decodedTape.isEmpty()) {
            return;
        }
        final int[] pixels = playback.frameForTick(frameIndex);
        final int width = decodedTape.width();
        final int height = decodedTape.height();
        // A frame shorter than width * height is skipped so the index below stays in bounds.
        if (pixels.length < width * height) {
            return;
        }
        for (int y = 0; y < textureSize; y++) {
            // Nearest-neighbour scaling: with height 64 and textureSize 128, row 5 reads source
            // row 5 * 64 / 128 = 2.
            final int srcY = Math.min(height - 1, y * height / textureSize);
            for (int x = 0; x < textureSize; x++) {
                final int srcX = Math.min(width - 1, x * width / textureSize);
                image.setPixelRGBA(x, y, pixels[srcY * width + srcX]);
            }
        }
    }

    private void refreshTape() {
        final byte[] tapeBytes = ClientTapeLibrary.get(recording.id());
        if (tapeInitialized && tapeBytes == loadedTapeBytes) {
            return;
        }

        tapeInitialized = true;
        loadedTapeBytes = tapeBytes;
        TapeCodec.DecodedTape candidate = TapeCodec.decode(tapeBytes);
        // A tape that does not match the recording's mode, frame rate or length is dropped, so the
        // fallback renderer is used instead.
        if (!TapeCodec.isCompatible(candidate, recording.mode(), recording.frameRate(), recording.maxTicks())) {
            candidate = TapeCodec.DecodedTape.EMPTY;
        }
        decodedTape = candidate;
        playback = decodedTape.newPlayback();
        encoded = !decodedTape.isEmpty();
        // Forces the next render to redraw with the newly chosen source.
        lastFrame = Integer.MIN_VALUE;
    }

    private void renderFrame(final NativeImage image, final RecordedFrameSample frame) {
        final int width = frame.width();
        final int height = frame.height();
        // Integer cell size of at least 1; with textureSize 128 and width 48 each cell is 2
        // pixels, covering 96 columns, and frames wider than the texture get cells that fillRect
        // clips at the edge.
        final int cellWidth = Math.max(1, textureSize / width);
        final int cellHeight = Math.max(1, textureSize / height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int color = RecordingPalette.byIndex(frame.colorIndexAt(x, y));
                fillRect(image,
                        x * cellWidth, y * cellHeight,
                        (x + 1) * cellWidth, (y + 1) * cellHeight, color);
            }
        }
    }

    private void renderOsd(final NativeImage image, final int tick, final boolean paused) {
        // The OSD is drawn only when the config enables it.
        if (!CysaTiaConfig.values().showOsd) {
            return;
        }
        CamcorderOsd.renderImage(image, textureSize,
                paused ? "PAUSE" : "PLAY", false, !paused, recording.mode(), tick);
    }

    private static void clear(final NativeImage image, final int color) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setPixelRGBA(x, y, color);
            }
        }
    }

    private static void fillRect(
            final NativeImage image,
            final int minX,
            final int minY,
            final int maxX,
            final int maxY,
            final int color) {
        final int clampedMinX = Math.max(0, minX);
        final int clampedMinY = Math.max(0, minY);
        final int clampedMaxX = Math.min(image.getWidth(), maxX);
        final int clampedMaxY = Math.min(image.getHeight(), maxY);
        // Rectangles that are empty or lie wholly outside the image after clamping draw nothing.
        if (clampedMinX >= clampedMaxX || clampedMinY >= clampedMaxY) {
            return;
        }

        for (int y = clampedMinY; y < clampedMaxY; y++) {
            for (int x = clampedMinX; x < clampedMaxX; x++) {
                image.setPixelRGBA(x, y, color);
            }
        }
    }
}
