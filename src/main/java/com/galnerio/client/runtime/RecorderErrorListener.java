/*
 * Handles MediaRecorder errors by building a RecordingFinalizer for the session, with a code made
 * from the error's what and extra values. The finalizer is submitted to the runtime's executor; if
 * submission throws, the failure is recorded and the finalizer runs on the calling thread instead.
 */
package com.galnerio.client.runtime;

import android.media.MediaRecorder;

import kotlin.Result;
import kotlin.ResultKt;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final GalnerioAndroidRuntime.MediaStreamSession session;

    public RecorderErrorListener(GalnerioAndroidRuntime.MediaStreamSession session) {
        this.session = session;
    }

    @Override
    public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
        // The code joins both values, so what 1 and extra 100 give "MEDIA_RECORDER_ERROR_1_100".
        RecordingFinalizer recordingFinalizer = new RecordingFinalizer(this.session, "MEDIA_RECORDER_ERROR_" + what + '_' + extra, 0);
        GalnerioAndroidRuntime runtime = this.session.runtime;
        try {
            runtime.executor.execute(recordingFinalizer);
        }
        catch (Throwable throwable) {
            Object object = ResultKt.createFailure(throwable);
            Throwable throwable2 = object instanceof Result.Failure ? ((Result.Failure) object).exception : null;
            if (throwable2 != null) {
                GalnerioCrashVault vault = GalnerioCrashVault.INSTANCE;
                GalnerioCrashVault.record("runtime.media_recording.failure_submission", throwable2, false);
                // The executor rejected the work, so finish the recording on this thread.
                recordingFinalizer.run();
            }
        }
    }
}
