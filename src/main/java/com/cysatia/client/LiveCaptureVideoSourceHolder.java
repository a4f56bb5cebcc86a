package com.cysatia.client;

/**
 * Shares one `LiveCaptureVideoSource`, created when the class loads, with every caller of `get`.
 */
public final class LiveCaptureVideoSourceHolder {
    private static final LiveCaptureVideoSource INSTANCE = new LiveCaptureVideoSource();

    private LiveCaptureVideoSourceHolder() {
    }

    public static LiveCaptureVideoSource get() {
        return INSTANCE;
    }
}
