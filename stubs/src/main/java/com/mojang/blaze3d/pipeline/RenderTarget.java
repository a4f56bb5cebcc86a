// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.pipeline.RenderTarget: a framebuffer, kept as an image that the
// host's renderer draws the scene into.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.NativeImage;

public class RenderTarget {
    public final int width;
    public final int height;
    private final NativeImage color;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.color = new NativeImage(width, height, false);
    }

    public NativeImage colorImage() {
        return color;
    }
}
