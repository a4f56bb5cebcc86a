// Stand-in for Minecraft 1.21.1 net.minecraft.client.MouseHandler: the scroll wheel moves the hotbar selection.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onScroll(long windowPointer, double horizontalOffset, double verticalOffset) {
        if (minecraft.player != null && minecraft.screen == null && verticalOffset != 0.0D) {
            minecraft.player.getInventory().swapPaint(verticalOffset);
        }
    }
}
