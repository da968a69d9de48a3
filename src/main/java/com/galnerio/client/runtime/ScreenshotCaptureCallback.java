/*
 * Used for registration as an Activity.ScreenCaptureCallback; each capture calls the listener's
 * callback with no arguments and ignores its return value.
 */
package com.galnerio.client.runtime;

import android.app.Activity;

/**
 * Forwards each platform screen-capture notification to the listener's callback.
 */
public final class ScreenshotCaptureCallback implements Activity.ScreenCaptureCallback {
    public final GalnerioScreenshotListener listener;

    public ScreenshotCaptureCallback(GalnerioScreenshotListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScreenCaptured() {
        listener.callback.invoke();
    }
}
