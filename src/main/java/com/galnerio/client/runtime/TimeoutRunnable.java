/*
 * Reports an NFC listen that ran out of time. When run, it builds a timeout result whose data
 * holds the configured timeout_ms and whose error code is NFC_LISTEN_TIMEOUT. It hands that result
 * straight to the cleanup callback on whatever thread runs it, with no handler post in between.
 */
package com.galnerio.client.runtime;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeoutRunnable implements Runnable {
    public final NfcCleanupCallback callback;
    public final String sessionId;
    public final String requestId;
    public final long startTimeMillis;
    public final long timeoutMillis;

    public TimeoutRunnable(NfcCleanupCallback callback, GalnerioAndroidDiagnostics diagnostics, String sessionId,
                           String requestId, long startTimeMillis, long timeoutMillis) {
        this.callback = callback;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.startTimeMillis = startTimeMillis;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run() {
        try {
            // For example a timeoutMillis of 30000 puts "timeout_ms": 30000 into the data object.
            JSONObject payload = new JSONObject().put("timeout_ms", timeoutMillis);
            JSONObject diagnostic = GalnerioAndroidDiagnostics.buildResult(
                    sessionId, requestId, startTimeMillis, "timeout", true, "not_required",
                    payload, "NFC_LISTEN_TIMEOUT"
            );
            // The callback is invoked directly on the running thread; a handler, if needed, is
            // whatever scheduled this runnable.
            callback.invoke(diagnostic);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the JSONException is thrown as is; the return type
        // only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
