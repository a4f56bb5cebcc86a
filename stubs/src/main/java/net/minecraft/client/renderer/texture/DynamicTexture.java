// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.texture.DynamicTexture: a texture from an image in
// memory; upload() makes the image's current pixels the texture's.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private NativeImage uploaded;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.uploaded = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels != null) {
            uploaded.copyFrom(pixels);
        }
    }

    /** The pixels last uploaded, as the GPU would show them. */
    public NativeImage uploadedImage() {
        return uploaded;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
