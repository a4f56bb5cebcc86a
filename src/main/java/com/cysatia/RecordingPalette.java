package com.cysatia;

/** The fixed 16-colour palette of recorded frame samples: the sixteen dye colours, by 4-bit index. */
public final class RecordingPalette {
    private static final int[] COLORS = {
        0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA,
        0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
        0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA,
        0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21
    };

    private RecordingPalette() {
    }

    /** Index (0..15) of the palette colour nearest to the given RGB colour; the alpha byte is ignored. */
    public static int quantize(int rgb) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            int dr = red - ((COLORS[i] >> 16) & 0xFF);
            int dg = green - ((COLORS[i] >> 8) & 0xFF);
            int db = blue - (COLORS[i] & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** The opaque palette colour at the index, in the ABGR layout NativeImage.setPixelRGBA takes. */
    public static int byIndex(int index) {
        int rgb = COLORS[index & 0xF];
        return 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }
}
