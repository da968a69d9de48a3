/*
 * Holds the activity and task callback for screenshot handling along with an armed flag, and at
 * construction creates a ScreenshotCaptureCallback bound to this listener.
 */
package com.galnerio.client.runtime;

public final class GalnerioScreenshotListener {

    public final android.app.Activity activity;
    public final com.galnerio.client.runtime.RuntimeTaskFunction callback;
    public final com.galnerio.client.runtime.ScreenshotCaptureCallback captureCallback;
    public boolean armed;

    public GalnerioScreenshotListener(android.app.Activity activity, com.galnerio.client.runtime.RuntimeTaskFunction callback) {
        this.activity = activity;
        this.callback = callback;
        this.captureCallback = new com.galnerio.client.runtime.ScreenshotCaptureCallback(this);
    }
}
