// Stand-in for Minecraft 1.21.1 net.minecraft.client.Screenshot: reads a render target's pixels into a new image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        image.copyFrom(target.colorImage());
        return image;
    }
}
