/*
 * Shows a live capture preview on a TV screen by copying it into a square texture, or drawing a
 * dark "NO SIG" frame with the camcorder on-screen display when no preview exists. The constructor
 * creates the texture at the preview size and registers it under a fixed id. Each render call
 * requests a capture from CapturePreviewManager, refreshes the texture at most once per tick, and
 * returns a vertex consumer bound to that id with no CRT overlay.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cysatia.RecordingMode;
import com.cysatia.CysaTia;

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

public final class LiveCaptureVideoSource implements IVideoSource {
    /**
     * Sizing the texture to the preview lets the copy loops map each preview pixel one-to-one onto
     * a texel.
     */
    private static final int PREVIEW_RESOLUTION = CapturePreviewManager.PREVIEW_SIZE;

    private final DynamicTexture texture;
    private final ResourceLocation textureId;

    /**
     * Starting at Integer.MIN_VALUE means the first call, with any other tick value, refreshes the
     * texture.
     */
    private int lastTick = Integer.MIN_VALUE;

    public LiveCaptureVideoSource() {
        this.texture = new DynamicTexture(PREVIEW_RESOLUTION, PREVIEW_RESOLUTION, false);
        this.textureId = CysaTia.id("generated/live_capture_debug");
        // Registration makes textureId resolvable when the vertex consumer is built, so it must
        // happen before any frame is drawn.
        Minecraft.getInstance().getTextureManager().register(this.textureId, this.texture);
    }

    @Override
    public VertexConsumer getVideoFrameBuilder(TVBlockEntity tv, float partialTick, MultiBufferSource bufferSource,
                                               boolean muted, Vec2i screenSize, Vec2i textureSize,
                                               int ticks, boolean paused,
                                               IntAnimationState staticAnim, IntAnimationState brightnessAnim,
                                               boolean powered) {
        // The TV block entity is not used; rendering depends only on the remaining arguments.
        return getVideoFrameBuilder(partialTick, bufferSource, muted, screenSize, textureSize, ticks,
                paused, staticAnim, brightnessAnim, powered);
    }

    @Override
    public VertexConsumer getVideoFrameBuilder(float partialTick, MultiBufferSource bufferSource, boolean muted,
                                               Vec2i screenSize, Vec2i textureSize, int ticks,
                                               boolean paused, IntAnimationState staticAnim,
                                               IntAnimationState brightnessAnim, boolean powered) {
        // A capture is requested on every frame, even when the tick check below skips the texture
        // refresh.
        CapturePreviewManager.requestDebugCapture();

        // Refresh the texture at most once per tick
        if (ticks != this.lastTick) {
            this.updateTexture();
            // lastTick is set even when updateTexture returned early, so a failed refresh is not
            // retried until the next tick.
            this.lastTick = ticks;
        }

        return TvScreenVertexConsumers.getSingleTextureVC(bufferSource, this.textureId, CrtOverlay.NONE, screenSize,
                staticAnim, brightnessAnim);
    }

    private void updateTexture() {
        NativeImage image = this.texture.getPixels();
        // Without a pixel buffer there is nothing to fill or upload.
        if (image == null) {
            return;
        }

        if (!CapturePreviewManager.hasPreview()) {
            clear(image, 0xFF050505);
            CamcorderOsd.renderImage(image, PREVIEW_RESOLUTION, "NO SIG", false, false, RecordingMode.SP, 0);
            // upload copies the CPU-side image to the GPU; without it the screen would keep
            // showing the old frame.
            this.texture.upload();
            return;
        }

        for (int y = 0; y < PREVIEW_RESOLUTION; y++) {
            for (int x = 0; x < PREVIEW_RESOLUTION; x++) {
                // pixelAt values go straight to setPixelRGBA, so they must already be in
                // NativeImage's packed colour layout.
                image.setPixelRGBA(x, y, CapturePreviewManager.pixelAt(x, y));
            }
        }

        this.texture.upload();
    }

    /**
     * Overwrites every texel so no part of the previous preview shows through under the on-screen
     * display.
     */
    private static void clear(NativeImage image, int color) {
        for (int y = 0; y < PREVIEW_RESOLUTION; y++) {
            for (int x = 0; x < PREVIEW_RESOLUTION; x++) {
                image.setPixelRGBA(x, y, color);
            }
        }
    }
}
