// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.GuiGraphics: draws filled rectangles (ARGB, blended) onto
// the host's GUI layer image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

public class GuiGraphics {
    private final NativeImage layer;

    public GuiGraphics(NativeImage layer) {
        this.layer = layer;
    }

    public int guiWidth() {
        return layer.getWidth();
    }

    public int guiHeight() {
        return layer.getHeight();
    }

    /**
     * Blends into the image at once; Minecraft instead queues a quad transformed by the current
     * pose.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int argb) {
        int alpha = argb >>> 24;
        for (int y = Math.max(0, Math.min(minY, maxY)); y < Math.min(layer.getHeight(), Math.max(minY, maxY)); y++) {
            for (int x = Math.max(0, Math.min(minX, maxX)); x < Math.min(layer.getWidth(), Math.max(minX, maxX)); x++) {
                int under = NativeImage.swapRedBlue(layer.getPixelRGBA(x, y));
                int blended = 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    int top = argb >> shift & 0xFF;
                    int bottom = under >> shift & 0xFF;
                    blended |= (top * alpha + bottom * (255 - alpha)) / 255 << shift;
                }
                layer.setPixelRGBA(x, y, NativeImage.swapRedBlue(blended));
            }
        }
    }
}
