// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.material.MapColor: a block's map colour.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0);

    public final int col;

    public MapColor(int col) {
        this.col = col;
    }

    /**
     * NONE gives opaque black here, unlike Minecraft, which returns 0 for it.
     */
    public int calculateRGBColor(Brightness brightness) {
        int r = (col >> 16 & 0xFF) * brightness.modifier / 255;
        int g = (col >> 8 & 0xFF) * brightness.modifier / 255;
        int b = (col & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(180),
        NORMAL(220),
        HIGH(255);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
