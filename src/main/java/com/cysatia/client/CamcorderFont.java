/*
 * Renders text in a bundled TrueType font into hard-edged bitmaps through Java AWT, then copies
 * them with a caller tint either into GUI fill calls or into a NativeImage. Each distinct height
 * and string pair is rasterized once and kept in an access-ordered cache of up to 512 entries,
 * shared by the draw and measure methods, so measuring a string before drawing it costs one
 * rasterization. The font loads when the class initializes, and a missing or malformed resource
 * makes that initialization fail.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

final class CamcorderFont {
    private static final int MAX_CACHE_ENTRIES = 512;
    private static final Font BASE_FONT = loadFont();
    /**
     * The third constructor argument makes iteration order follow access, so removeEldestEntry
     * drops the least recently used image once an insert pushes the size past 512.
     */
    private static final Map<String, BufferedImage> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > MAX_CACHE_ENTRIES;
        }
    };

    private CamcorderFont() {
    }

    static void drawGui(GuiGraphics graphics, int x, int y, String text, int color, int pixelHeight) {
        BufferedImage image = render(text, pixelHeight);
        // The alpha of color is discarded and only its RGB is kept; per-pixel alpha comes from the
        // bitmap instead.
        int rgb = 0xFF000000 | (color & 0x00FFFFFF);
        for (int py = 0; py < image.getHeight(); py++) {
            for (int px = 0; px < image.getWidth(); px++) {
                int alpha = (image.getRGB(px, py) >>> 24) & 0xFF;
                // snapAlpha left every bitmap pixel at alpha 0 or 255, so this skips transparent
                // pixels and draws each opaque one as a 1x1 fill.
                if (alpha >= 128) {
                    graphics.fill(x + px, y + py, x + px + 1, y + py + 1, (alpha << 24) | (rgb & 0x00FFFFFF));
                }
            }
        }
    }

    static void drawImage(NativeImage image, int x, int y, String text, int color, int pixelHeight) {
        BufferedImage raster = render(text, pixelHeight);
        // The tint is converted to NativeImage's ABGR order once, before the loop.
        int rgba = toNativeRgba(0xFF000000 | (color & 0x00FFFFFF));
        for (int py = 0; py < raster.getHeight(); py++) {
            for (int px = 0; px < raster.getWidth(); px++) {
                int alpha = (raster.getRGB(px, py) >>> 24) & 0xFF;
                if (alpha >= 128) {
                    int drawX = x + px;
                    int drawY = y + py;
                    // Pixels outside the target image are skipped, so text may start at negative
                    // coordinates or overhang the edges.
                    if (drawX >= 0 && drawY >= 0 && drawX < image.getWidth() && drawY < image.getHeight()) {
                        image.setPixelRGBA(drawX, drawY, (alpha << 24) | (rgba & 0x00FFFFFF));
                    }
                }
            }
        }
    }

    /**
     * Measuring uses the same cached bitmap the draw methods copy, so the reported size matches
     * exactly what gets drawn.
     */
    static int width(String text, int pixelHeight) {
        return render(text, pixelHeight).getWidth();
    }

    static int height(String text, int pixelHeight) {
        return render(text, pixelHeight).getHeight();
    }

    private static BufferedImage render(String text, int pixelHeight) {
        // Height 12 with "REC" gives the key "12|REC"; the separator keeps height 1 with "2REC"
        // distinct from it.
        String key = pixelHeight + "|" + text;
        return CACHE.computeIfAbsent(key, ignored -> renderInternal(text, pixelHeight));
    }

    private static BufferedImage renderInternal(String text, int pixelHeight) {
        // Small requests are raised to 8 points, so a height of 5 renders at 8; the bitmap height
        // then comes from the font's line metrics, not from this size.
        int size = Math.max(8, pixelHeight);
        Font font = BASE_FONT.deriveFont(Font.PLAIN, size);
        // A throwaway 1x1 image supplies a Graphics2D with the same hints and font, only to
        // measure the string before the canvas size is known.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D probeGraphics = probe.createGraphics();
        applyHints(probeGraphics);
        probeGraphics.setFont(font);
        FontMetrics metrics = probeGraphics.getFontMetrics();
        // Clamped to 1 because BufferedImage rejects zero dimensions, which an empty string would
        // give for width.
        int width = Math.max(1, metrics.stringWidth(text));
        int height = Math.max(1, metrics.getHeight());
        probeGraphics.dispose();

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        applyHints(graphics);
        graphics.setFont(font);
        graphics.setColor(new Color(255, 255, 255, 255));
        // Drawing at the ascent puts the baseline inside the canvas so the tallest glyphs start at
        // the top row.
        graphics.drawString(text, 0, metrics.getAscent());
        graphics.dispose();
        snapAlpha(image);
        return image;
    }

    private static void applyHints(Graphics2D graphics) {
        // Antialiasing and fractional metrics are off for both probe and canvas, so glyph edges
        // land on whole pixels and measured width matches drawn width.
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
    }

    // Forces every pixel to fully transparent or opaque white for crisp pixel text.
    private static void snapAlpha(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y);
                int alpha = (pixel >>> 24) & 0xFF;
                // The cutoff at 128 counts half-covered pixels as ink; setting them to white
                // leaves only alpha meaningful for the later tint.
                if (alpha < 128) {
                    image.setRGB(x, y, 0);
                } else {
                    image.setRGB(x, y, 0xFFFFFFFF);
                }
            }
        }
    }

    private static Font loadFont() {
        try (InputStream stream = CamcorderFont.class.getResourceAsStream("/assets/vista_camcorders/font/vcr_osd_mono_1.001.ttf")) {
            // getResourceAsStream gives null for an absent resource, turned into an IOException so
            // both failure kinds share one error path.
            if (stream == null) {
                throw new IOException("Missing VCR font resource");
            }
            return Font.createFont(Font.TRUETYPE_FONT, stream);
        } catch (IOException | FontFormatException e) {
            // Unchecked because this runs from a static initializer, so a failure surfaces as a
            // failed class initialization on first use.
            throw new IllegalStateException("Failed to load VCR OSD font", e);
        }
    }

    // Converts ARGB to the ABGR layout used by NativeImage pixels.
    static int toNativeRgba(int argb) {
        // For example 0xFF112233 becomes 0xFF332211: alpha stays in place while red and blue swap.
        int alpha = argb & 0xFF000000;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        return alpha | (blue << 16) | (green << 8) | red;
    }
}
