/*
 * Draws a camcorder-style overlay, either onto the GUI or into a NativeImage. The overlay has a
 * top caption with an optional red record dot or play arrow, a date and clock taken from the
 * client level's day time, and a mode label with elapsed time. renderGui and renderImage share the
 * same layout math, scaled from the frame width or the image size. bakeIntoPixels lets a raw int
 * pixel array reuse renderImage by copying it into a temporary image and back. Text goes through
 * CamcorderFont, while the dot and arrow are plotted pixel by pixel, and image drawing clips to
 * the image bounds.
 */
package com.cysatia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.cysatia.RecordingMode;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;

final class CamcorderOsd {
    private static final int WHITE = 0xFFF4F4F4;
    private static final int RED = 0xFFE23636;
    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    /**
     * A segment shows the REC banner only for its first 20 ticks, which is one second at the 20
     * ticks per second that compactClock assumes.
     */
    private static final int REC_FLASH_TICKS = 20;

    private CamcorderOsd() {
    }

    static void renderGui(GuiGraphics graphics, int frameLeft, int frameTop, int frameRight, int frameBottom, String topLine, boolean recDot, boolean playArrow, RecordingMode mode, int tick) {
        // The padding is never below 10; for example, a 480-wide frame gives 480 / 24 = 20.
        int pad = Math.max(10, (frameRight - frameLeft) / 24);
        // For a 480-wide frame the text height is max(15, 25) = 25, so lineHeight is 25 + max(2,
        // 4) = 29.
        int textHeight = scaledTextHeight(frameRight - frameLeft, 10);
        int lineHeight = textHeight + Math.max(2, textHeight / 6);
        int x = frameLeft + pad;
        int y = frameTop + pad;

        if (!topLine.isEmpty()) {
            drawGuiText(graphics, x, y, topLine, WHITE, textHeight);
            int dot = Math.max(6, textHeight / 2);
            int dotRadius = Math.max(2, dot / 2);
            int spacing = Math.max(3, textHeight / 5);
            // The spacing plus the radius keeps the dot's left edge clear of the caption. For a
            // text height of 25 this gives dot 12, radius 6 and spacing 5.
            int centerX = x + textWidth(topLine, textHeight) + spacing + dotRadius;
            int centerY = y + textHeight(topLine, textHeight) / 2;
            if (recDot) {
                drawGuiDot(graphics, centerX, centerY, dot, RED);
            }
            if (playArrow) {
                // Shifting up by the radius lines up the arrow's top row with the top of the dot.
                drawGuiPlay(graphics, centerX, centerY - dotRadius, dot, WHITE);
            }
        }

        MinecraftTimestamp timestamp = minecraftTimestamp();
        // The time line sits one text height above the bottom padding, and the date sits one
        // lineHeight above the time.
        int bottomBase = frameBottom - pad - textHeight;
        drawGuiText(graphics, x, bottomBase - lineHeight, timestamp.date(), WHITE, textHeight);
        drawGuiText(graphics, x, bottomBase, timestamp.time(), WHITE, textHeight);

        String modeText = mode.id().toUpperCase(Locale.ROOT) + " " + compactClock(tick);
        // Subtracting the text width right-aligns the mode label against the right padding.
        int modeX = frameRight - pad - textWidth(modeText, textHeight);
        drawGuiText(graphics, modeX, bottomBase, modeText, WHITE, textHeight);
    }

    static void renderImage(NativeImage image, int imageSize, String topLine, boolean recDot, boolean playArrow, RecordingMode mode, int tick) {
        // Uses a larger minimum padding and text size than the GUI path. The single imageSize
        // stands in for both the width and the height in this layout.
        int pad = Math.max(12, imageSize / 24);
        int textHeight = scaledTextHeight(imageSize, 12);
        int lineHeight = textHeight + Math.max(2, textHeight / 6);
        int x = pad;
        int y = pad;

        if (!topLine.isEmpty()) {
            drawImageText(image, x, y, topLine, WHITE, textHeight);
            int dot = Math.max(6, textHeight / 2);
            int dotRadius = Math.max(2, dot / 2);
            int spacing = Math.max(3, textHeight / 5);
            int centerX = x + textWidth(topLine, textHeight) + spacing + dotRadius;
            int centerY = y + textHeight(topLine, textHeight) / 2;
            if (recDot) {
                drawImageDot(image, centerX, centerY, dot, RED);
            }
            if (playArrow) {
                drawImagePlay(image, centerX, centerY - dotRadius, dot, WHITE);
            }
        }

        MinecraftTimestamp timestamp = minecraftTimestamp();
        int bottomBase = imageSize - pad - textHeight;
        drawImageText(image, x, bottomBase - lineHeight, timestamp.date(), WHITE, textHeight);
        drawImageText(image, x, bottomBase, timestamp.time(), WHITE, textHeight);

        String modeText = mode.id().toUpperCase(Locale.ROOT) + " " + compactClock(tick);
        int modeX = imageSize - pad - textWidth(modeText, textHeight);
        drawImageText(image, modeX, bottomBase, modeText, WHITE, textHeight);
    }

    static void bakeIntoPixels(int[] pixels, int width, int height, String topLine, boolean recDot, boolean playArrow, RecordingMode mode, int tick) {
        // The try-with-resources closes the temporary image. The pixels array is read row by row
        // and must hold at least width * height entries. Values are copied in and back out
        // unchanged.
        try (NativeImage image = new NativeImage(width, height, false)) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setPixelRGBA(x, y, pixels[y * width + x]);
                }
            }
            // The shorter side drives both the padding and the text size.
            renderImage(image, Math.min(width, height), topLine, recDot, playArrow, mode, tick);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = image.getPixelRGBA(x, y);
                }
            }
        }
    }

    private static void drawGuiText(GuiGraphics graphics, int x, int y, String text, int color, int pixelHeight) {
        CamcorderFont.drawGui(graphics, x, y, text, color, pixelHeight);
    }

    private static void drawGuiDot(GuiGraphics graphics, int x, int y, int diameter, int color) {
        int radius = Math.max(2, diameter / 2);
        for (int py = -radius; py <= radius; py++) {
            for (int px = -radius; px <= radius; px++) {
                // Pixels whose squared distance from the centre is within radius² form the disc. A
                // diameter of 6 gives radius 3, which is tested over a 7x7 box.
                if (px * px + py * py <= radius * radius) {
                    graphics.fill(x + px, y + py, x + px + 1, y + py + 1, color);
                }
            }
        }
    }

    /**
     * Each row widens by one pixel until half, then narrows, which makes a right-pointing
     * triangle. For size 12, rows 0 to 5 have widths 1 to 6 and rows 6 to 11 have widths 6 back
     * down to 1.
     */
    private static void drawGuiPlay(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = Math.max(1, size / 2);
        for (int row = 0; row < size; row++) {
            int distance = row < half ? row : size - 1 - row;
            int width = Math.max(1, distance + 1);
            graphics.fill(x, y + row, x + width, y + row + 1, color);
        }
    }

    private static void drawImageText(NativeImage image, int x, int y, String text, int color, int pixelHeight) {
        CamcorderFont.drawImage(image, x, y, text, color, pixelHeight);
    }

    private static int textWidth(String text, int pixelHeight) {
        return CamcorderFont.width(text, pixelHeight);
    }

    private static int textHeight(String text, int pixelHeight) {
        return CamcorderFont.height(text, pixelHeight);
    }

    private static int scaledTextHeight(int frameSize, int minimum) {
        // The result is at least 1.5 times the minimum, and otherwise 3/56 of the frame size. For
        // example, 1120 gives 60.
        return Math.max(minimum + minimum / 2, frameSize * 3 / 56);
    }

    private static void drawImageDot(NativeImage image, int x, int y, int diameter, int color) {
        int radius = Math.max(2, diameter / 2);
        for (int py = -radius; py <= radius; py++) {
            for (int px = -radius; px <= radius; px++) {
                if (px * px + py * py <= radius * radius) {
                    int drawX = x + px;
                    int drawY = y + py;
                    // Points of the disc that fall outside the image are skipped, so a dot near an
                    // edge is clipped instead of being written out of range.
                    if (drawX >= 0 && drawX < image.getWidth() && drawY >= 0 && drawY < image.getHeight()) {
                        image.setPixelRGBA(drawX, drawY, CamcorderFont.toNativeRgba(color));
                    }
                }
            }
        }
    }

    private static void drawImagePlay(NativeImage image, int x, int y, int size, int color) {
        int half = Math.max(1, size / 2);
        for (int row = 0; row < size; row++) {
            int distance = row < half ? row : size - 1 - row;
            int width = Math.max(1, distance + 1);
            fillRect(image, x, y + row, x + width, y + row + 1, color);
        }
    }

    /**
     * The max bounds are exclusive and are clamped to the image size. When a clamped min is not
     * below its max, nothing is drawn.
     */
    private static void fillRect(NativeImage image, int minX, int minY, int maxX, int maxY, int color) {
        int clampedMinX = Math.max(0, minX);
        int clampedMinY = Math.max(0, minY);
        int clampedMaxX = Math.min(image.getWidth(), maxX);
        int clampedMaxY = Math.min(image.getHeight(), maxY);
        for (int py = clampedMinY; py < clampedMaxY; py++) {
            for (int px = clampedMinX; px < clampedMaxX; px++) {
                image.setPixelRGBA(px, py, CamcorderFont.toNativeRgba(color));
            }
        }
    }

    private static String compactClock(int ticks) {
        // Uses 20 ticks per second, and negative ticks count as zero. For example, 75000 ticks is
        // 3750 s, which gives "1:02:30".
        int totalSeconds = Math.max(0, ticks / 20);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
    }

    // Maps the level's day time to a 12-hour clock (tick 0 = 6 AM) and a 30-day month calendar.
    private static MinecraftTimestamp minecraftTimestamp() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded the day time is 0, which gives "JAN 01" and "06:00 AM".
        long dayTime = level == null ? 0L : level.getDayTime();
        long dayIndex = Math.floorDiv(dayTime, 24000L);
        long dayTicks = Math.floorMod(dayTime, 24000L);
        // Adding 6000 before the modulo shifts tick 0 to 06:00. For example, dayTicks 6000 gives
        // 12000 * 1440 / 24000 = 720 minutes, which is 12:00 PM. dayTicks 18000 wraps to 0
        // minutes, which is 12:00 AM.
        int totalMinutes = (int) (((dayTicks + 6000L) % 24000L) * 1440L / 24000L);
        int hour24 = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int displayHour = hour24 % 12;
        // Hour 0 and hour 12 both display as 12.
        if (displayHour == 0) {
            displayHour = 12;
        }

        // Months advance every 30 days and cycle after 360 days. floorMod keeps negative day
        // indices inside the MONTHS range.
        int month = (int) Math.floorMod(Math.floorDiv(dayIndex, 30L), MONTHS.length);
        int dayOfMonth = (int) Math.floorMod(dayIndex, 30L) + 1;
        return new MinecraftTimestamp(
                String.format(Locale.ROOT, "%s %02d", MONTHS[month], dayOfMonth),
                String.format(Locale.ROOT, "%02d:%02d %s", displayHour, minutes, hour24 < 12 ? "AM" : "PM")
        );
    }

    /**
     * Returns true only while recording and within the first REC_FLASH_TICKS ticks of the current
     * segment.
     */
    static boolean shouldShowRecBanner(boolean recording, int segmentTick) {
        return recording && segmentTick < REC_FLASH_TICKS;
    }

    private record MinecraftTimestamp(String date, String time) {
    }
}
