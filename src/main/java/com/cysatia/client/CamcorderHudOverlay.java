/*
 * Draws the camcorder OSD over the GUI each frame, but only while the local player has active
 * camcorder data and the config's showOsd is on; CapturePreviewManager supplies the square for the
 * current GUI size, and CamcorderOsd does the drawing.
 */
package com.cysatia.client;

import com.cysatia.CamcorderData;
import com.cysatia.CysaTiaConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Draws the viewfinder OSD inside the captured square while the camcorder viewfinder is active. */
public final class CamcorderHudOverlay {
    private CamcorderHudOverlay() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        CamcorderData data = client.player == null ? null : CamcorderClientHelper.getActiveData(client.player);
        if (data == null || !CysaTiaConfig.values().showOsd) {
            return;
        }
        CapturePreviewManager.CaptureFrame frame = CapturePreviewManager.frameForGui(graphics.guiWidth(), graphics.guiHeight());
        boolean recording = data.recording();
        // The right and bottom edges are the left and top plus the side, so the OSD stays inside
        // the square; the label is empty when not recording, and a loaded tape's mode is shown
        // instead of the camcorder's own.
        CamcorderOsd.renderGui(graphics, frame.left(), frame.top(), frame.left() + frame.side(), frame.top() + frame.side(),
                recording ? "REC" : "", recording, false,
                data.hasLoadedTape() ? data.loadedTape().mode() : data.mode(), data.usedTicks());
    }
}
