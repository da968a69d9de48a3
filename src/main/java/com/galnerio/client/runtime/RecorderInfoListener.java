/*
 * Maps the MediaRecorder max-duration and max-file-size info codes to the terminal reasons
 * "max_duration" and "max_size" on the session.
 */
package com.galnerio.client.runtime;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final GalnerioAndroidRuntime.MediaStreamSession session;

    public RecorderInfoListener(GalnerioAndroidRuntime.MediaStreamSession session) {
        this.session = session;
    }

    @Override
    public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // 800: max duration reached, 801: max file size reached
        if (what != 800) {
            // Any other info code returns without action.
            if (what != 801) {
                return;
            }
            this.session.submitTerminal("max_size");
        } else {
            this.session.submitTerminal("max_duration");
        }
    }
}
