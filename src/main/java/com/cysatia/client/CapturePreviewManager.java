/*
 * Captures the game view at most once per player tick while a camcorder is active, or briefly on a
 * debug request, and turns it into a square preview. capture() grabs the main render target and
 * averages its centered square down to a 640×640 pixel array. That array is shown through a
 * dynamic texture and read back with pixelAt; the full screenshot goes on to FrameRecorderManager.
 * tick() and recordingSegmentTick() share state that tracks when the current recording segment
 * began, which decides the REC banner baked into captured pixels.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.cysatia.CamcorderData;
import com.cysatia.RecordingData;
import com.cysatia.CysaTia;
import com.cysatia.CysaTiaConfig;
import com.cysatia.client.mixin.MinecraftMainRenderTargetAccessor;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class CapturePreviewManager {
    public static final int PREVIEW_SIZE = 640;

    private static final ResourceLocation PREVIEW_TEXTURE_ID = CysaTia.id("live_capture_preview");
    /**
     * Holds the latest preview in row-major order, so pixel (x, y) is at index y * 640 + x; it is
     * overwritten in place on each capture.
     */
    private static final int[] LATEST_PIXELS = new int[PREVIEW_SIZE * PREVIEW_SIZE];

    private static DynamicTexture previewTexture;
    private static boolean textureRegistered;
    private static int lastCaptureTick = Integer.MIN_VALUE;
    private static int debugRequestedUntilTick = Integer.MIN_VALUE;
    private static int recordingSegmentStartTick = Integer.MIN_VALUE;
    private static boolean wasRecording;
    private static UUID lastRecordingTapeId;
    private static boolean ready;

    private CapturePreviewManager() {
    }

    public static void capture() {
        Minecraft client = Minecraft.getInstance();
        // Nothing is captured while a screen is open, so menus never reach the preview or the
        // recording.
        if (client.player == null || client.level == null || client.screen != null) {
            return;
        }

        CamcorderData data = currentCamcorderData();
        // Without camcorder data, a capture still runs while the tick is within the window set by
        // requestDebugCapture.
        if (data == null && client.player.tickCount > debugRequestedUntilTick) {
            return;
        }

        int tick = client.player.tickCount;
        // Capture may be called more than once per tick, but only the first call in a given player
        // tick does any work.
        if (tick == lastCaptureTick) {
            return;
        }
        lastCaptureTick = tick;

        // The try-with-resources closes the screenshot after the preview and the frame recorder
        // have both used it.
        try (NativeImage image = Screenshot.takeScreenshot(((MinecraftMainRenderTargetAccessor) client)
            .cysaTia$getMainRenderTarget())) {
            downsampleToPreview(image, data);
            FrameRecorderManager.captureFrame(image, data);
            ready = true;
        }
    }

    public static void requestDebugCapture() {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            // The window covers the current tick and the next two, so up to three captures can run
            // without camcorder data.
            debugRequestedUntilTick = client.player.tickCount + 2;
        }
    }

    /**
     * Only tracking state is cleared; the texture stays registered and LATEST_PIXELS keeps its old
     * contents, but hasPreview reports false until the next capture.
     */
    public static void reset() {
        lastCaptureTick = Integer.MIN_VALUE;
        debugRequestedUntilTick = Integer.MIN_VALUE;
        recordingSegmentStartTick = Integer.MIN_VALUE;
        wasRecording = false;
        lastRecordingTapeId = null;
        ready = false;
    }

    public static void tick(@Nullable CamcorderData data) {
        Minecraft client = Minecraft.getInstance();
        int clientTick = client.player == null ? 0 : client.player.tickCount;
        RecordingData tape = data == null ? RecordingData.EMPTY : data.loadedTape();
        UUID tapeId = tape.isEmpty() ? null : tape.id();
        // A segment counts as recording only when data says so and a non-empty tape is loaded.
        boolean recording = data != null && data.recording() && !tape.isEmpty();
        if (!recording) {
            wasRecording = false;
            lastRecordingTapeId = tapeId;
            return;
        }
        // A new segment starts when recording resumes or the tape changes while recording, so the
        // banner timing restarts for each.
        if (!wasRecording || !Objects.equals(lastRecordingTapeId, tapeId)) {
            recordingSegmentStartTick = clientTick;
        }
        wasRecording = true;
        lastRecordingTapeId = tapeId;
    }

    public static boolean hasPreview() {
        return ready;
    }

    public static ResourceLocation textureId() {
        return PREVIEW_TEXTURE_ID;
    }

    /**
     * No bounds check is made, so x and y must both be in 0 to 639.
     */
    public static int pixelAt(int x, int y) {
        return LATEST_PIXELS[y * PREVIEW_SIZE + x];
    }

    public static @Nullable CamcorderData currentCamcorderData() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return null;
        }
        return CamcorderClientHelper.getActiveData(client.player);
    }

    /** Samples the centered square of the screenshot and bakes the OSD in when enabled. */
    public static int[] capturePixels(NativeImage source, int width, int height, @Nullable CamcorderData data) {
        int[] pixels = sampleCenteredSquare(source, width, height);
        if (data != null && CysaTiaConfig.values().showOsd) {
            int segmentTick = recordingSegmentTick(data);
            boolean showRec = CamcorderOsd.shouldShowRecBanner(data.recording(), segmentTick);
            String topLine = showRec ? "REC" : "";
            // The mode shown comes from the loaded tape when there is one, otherwise from the
            // camcorder itself.
            CamcorderOsd.bakeIntoPixels(pixels, width, height, topLine, showRec,
                false, data.hasLoadedTape() ? data.loadedTape().mode() : data.mode(), data.usedTicks());
        }
        return pixels;
    }

    /**
     * Ticks since the current recording segment started, or Integer.MAX_VALUE when not recording.
     */
    private static int recordingSegmentTick(CamcorderData data) {
        Minecraft client = Minecraft.getInstance();
        int clientTick = client.player == null ? 0 : client.player.tickCount;
        // Updating the segment state first lets a segment that begins on this capture count from
        // this tick. For example, a start at tick 100 and a client tick of 130 gives 30.
        tick(data);
        if (!data.recording()) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, clientTick - recordingSegmentStartTick);
    }

    public static CaptureFrame frameForGui(int guiWidth, int guiHeight) {
        // The bottom 28 GUI pixels are kept out of the frame. For a 427×240 GUI the usable height
        // is 212, so side is 212, left is (427 − 212) / 2 = 107 and top is 0.
        int usableHeight = guiHeight - 28;
        int side = Math.min(guiWidth, usableHeight);
        int left = (guiWidth - side) / 2;
        int top = Math.max(0, (usableHeight - side) / 2);
        return new CaptureFrame(left, top, side);
    }

    private static void downsampleToPreview(NativeImage source, @Nullable CamcorderData data) {
        int[] pixels = capturePixels(source, PREVIEW_SIZE, PREVIEW_SIZE, data);
        // The copy makes the new frame readable through pixelAt even when the texture has no pixel
        // buffer.
        System.arraycopy(pixels, 0, LATEST_PIXELS, 0, LATEST_PIXELS.length);
        ensureTexture();
        NativeImage image = previewTexture.getPixels();
        if (image != null) {
            for (int y = 0; y < PREVIEW_SIZE; y++) {
                for (int x = 0; x < PREVIEW_SIZE; x++) {
                    image.setPixelRGBA(x, y, LATEST_PIXELS[y * PREVIEW_SIZE + x]);
                }
            }
            // The edited pixels only reach the GPU after upload.
            previewTexture.upload();
        }
    }

    private static int[] sampleCenteredSquare(NativeImage source, int width, int height) {
        int[] pixels = new int[width * height];
        // Only the largest centered square is used, so wider or taller screens are cropped on
        // their long side.
        int side = Math.min(source.getWidth(), source.getHeight());
        double startX = (source.getWidth() - side) / 2.0;
        double startY = (source.getHeight() - side) / 2.0;
        for (int y = 0; y < height; y++) {
            // Each output pixel maps to a fractional box of source pixels. A 1920×1080 source
            // gives side 1080 and startX 420; at a 640-pixel output, x = 0 covers source x from
            // 420 to 421.6875.
            double srcMinY = startY + (double) (y * side) / height;
            double srcMaxY = startY + (double) ((y + 1) * side) / height;
            for (int x = 0; x < width; x++) {
                double srcMinX = startX + (double) (x * side) / width;
                double srcMaxX = startX + (double) ((x + 1) * side) / width;
                pixels[y * width + x] = averageBox(source, srcMinX, srcMinY, srcMaxX, srcMaxY);
            }
        }
        return pixels;
    }

    private static void ensureTexture() {
        // The texture is created and registered once, on first use, under PREVIEW_TEXTURE_ID.
        if (previewTexture == null) {
            previewTexture = new DynamicTexture(PREVIEW_SIZE, PREVIEW_SIZE, false);
        }
        if (!textureRegistered) {
            Minecraft.getInstance().getTextureManager().register(PREVIEW_TEXTURE_ID, previewTexture);
            textureRegistered = true;
        }
    }

    private static int averageBox(NativeImage source, double minX, double minY, double maxX, double maxY) {
        // The box is widened to whole pixels and clamped to the image. The 420 to 421.6875 span
        // becomes columns 420 and 421.
        int x0 = Math.max(0, (int) Math.floor(minX));
        int y0 = Math.max(0, (int) Math.floor(minY));
        int x1 = Math.min(source.getWidth(), (int) Math.ceil(maxX));
        int y1 = Math.min(source.getHeight(), (int) Math.ceil(maxY));
        int count = 0;
        int a = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int pixel = source.getPixelRGBA(x, y);
                // Each byte lane is averaged on its own, so the result keeps the channel order
                // returned by getPixelRGBA.
                a += (pixel >>> 24) & 0xFF;
                r += (pixel >>> 16) & 0xFF;
                g += (pixel >>> 8) & 0xFF;
                b += pixel & 0xFF;
                count++;
            }
        }
        // An empty box gives opaque black rather than a division by zero.
        if (count == 0) {
            return 0xFF000000;
        }
        return ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
    }

    public record CaptureFrame(int left, int top, int side) {
    }
}
