/*
 * Runs the end of a media stream session after its recorder has stopped it, choosing between
 * failing and stopping by the kind fixed at construction.
 */
package com.galnerio.client.runtime;

import kotlin.Result;

/**
 * Ends a media stream session because of its recorder. Kind 0: the recorder reported an error,
 * and the session fails with that reason. Any other kind: a recorder limit was reached, and the
 * session stops with that reason. Either way the session finishes or discards the recording.
 */
public final class RecordingFinalizer implements Runnable {
    public final GalnerioAndroidRuntime.MediaStreamSession session;
    public final String reason;
    public final int kind;

    public RecordingFinalizer(GalnerioAndroidRuntime.MediaStreamSession session, String reason, int kind) {
        this.session = session;
        this.reason = reason;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The failure is tagged stream.error, with the recorder's reason as its detail;
                // nothing is checked afterwards.
                this.session.failSession("stream.error", this.reason);
                return;
            default: {
                // stopWithReason hands back a boxed kotlin Result as a plain Object; only a
                // Failure is examined, and its exception is recorded in the crash vault rather
                // than rethrown.
                Object stopped = this.session.stopWithReason(this.reason);
                if (stopped instanceof Result.Failure) {
                    GalnerioCrashVault.record("runtime.media_recording.terminal", ((Result.Failure) stopped).exception, false);
                }
                return;
            }
        }
    }
}
