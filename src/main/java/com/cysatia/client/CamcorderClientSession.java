/*
 * Smooths over short gaps in camcorder data by caching the last non-null value in static state
 * shared by all callers; resolve is called with freshly read data, and each null call spends one
 * step of a grace period while recording.
 */
package com.cysatia.client;

import com.cysatia.CamcorderData;

import org.jetbrains.annotations.Nullable;

public final class CamcorderClientSession {
    private static final int MISSING_GRACE_TICKS = 5;

    private static CamcorderData lastData;
    private static int missingTicks;

    private CamcorderClientSession() {
    }

    // While recording, keeps returning the last known data for a few ticks after it goes missing.
    @Nullable
    public static CamcorderData resolve(@Nullable CamcorderData current) {
        if (current != null) {
            lastData = current;
            missingTicks = 0;
            return current;
        }
        // The post-increment compares before counting, so with a grace of 5 the cached data comes
        // back for five consecutive null calls and the sixth resets; data that is not recording
        // gets no grace.
        if (lastData != null && lastData.recording() && missingTicks++ < MISSING_GRACE_TICKS) {
            return lastData;
        }
        reset();
        return null;
    }

    public static void reset() {
        lastData = null;
        missingTicks = 0;
    }
}
