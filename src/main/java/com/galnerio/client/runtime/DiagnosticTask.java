/*
 * A Runnable that passes one event name and JSON payload to the diagnostics object. Mode 0 calls
 * dispatchPrimary, and every other mode value, not only 1, calls dispatchSecondary.
 */
package com.galnerio.client.runtime;

import org.json.JSONObject;

public final class DiagnosticTask implements Runnable {
    /**
     * Only a reference to the payload is kept, so changes made to it before run executes are what
     * gets dispatched.
     */
    public DiagnosticTask(GalnerioAndroidDiagnostics diagnostics, String eventName, JSONObject diagnostic, int mode) {
        this.mode = mode;
        this.diagnostics = diagnostics;
        this.eventName = eventName;
        this.diagnostic = diagnostic;
    }

    public final int mode;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final String eventName;
    public final JSONObject diagnostic;

    @Override
    public final void run() {
                switch (mode) {
                    case 0: {
                        diagnostics.dispatchPrimary(eventName, diagnostic);
                        break;
                    }
                    default: {
                        diagnostics.dispatchSecondary(eventName, diagnostic);
                        break;
                    }
                }
            }
}
