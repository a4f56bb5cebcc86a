/*
 * Holds client view state for the camcorder: a scroll-driven zoom factor and a forced first-person
 * camera while active. tick saves the camera mode in use when activity begins and restores it on
 * the first inactive tick, which also resets zoom to 1.8.
 */
package com.cysatia.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

public final class CamcorderViewState {
    private static double zoom = 1.8;
    private static CameraType previousCameraType;

    private CamcorderViewState() {
    }

    public static void tick(Minecraft client, boolean active) {
        if (!active) {
            zoom = 1.8;
            if (previousCameraType != null) {
                client.options.setCameraType(previousCameraType);
                previousCameraType = null;
            }
            return;
        }
        // Saved only once per active span, so the first-person mode forced below never overwrites
        // the mode to restore.
        if (previousCameraType == null) {
            previousCameraType = client.options.getCameraType();
        }
        if (client.options.getCameraType() != CameraType.FIRST_PERSON) {
            client.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    public static boolean scrollZoom(double deltaY) {
        // Each scroll unit moves zoom by 0.15, clamped to 1.0 through 8.0; from 1.8, deltaY 2
        // gives 2.1.
        zoom = Math.max(1.0, Math.min(8.0, zoom + deltaY * 0.15));
        return true;
    }

    public static double zoom() {
        return zoom;
    }
}
