package com.galnerio.client.runtime;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Launches the directory picker (kind 0) or the file picker (any other kind). A launch failure is
 * answered with an error response instead of being thrown.
 */
public final class PickerLauncher implements Runnable {
    public final Intent $picker;
    public final GalnerioAndroidRuntime.PendingRequest inFlight;
    public final long issuedAtEpochMs;
    public final int kind;
    public final String requestId;
    public final GalnerioAndroidRuntime this$0;
    public final String type;

    public PickerLauncher(GalnerioAndroidRuntime galnerioAndroidRuntime, Intent intent, GalnerioAndroidRuntime.PendingRequest pendingRequest, String requestId, String type, long issuedAtEpochMs, int kind) {
        this.kind = kind;
        this.this$0 = galnerioAndroidRuntime;
        this.$picker = intent;
        this.inFlight = pendingRequest;
        this.requestId = requestId;
        this.type = type;
        this.issuedAtEpochMs = issuedAtEpochMs;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    try {
                        // Request codes 8842 and 8841 keep directory results apart from file results.
                        this.this$0.activity.startActivityForResult(this.$picker, 8842);
                    }
                    catch (Exception intent) {
                        // The slot is cleared only if it still holds this launcher's request, so a
                        // newer request replaces it and is not dropped.
                        if (this.this$0.dirPickerRequest == this.inFlight) {
                            this.this$0.dirPickerRequest = null;
                        }
                        JSONObject message = new JSONObject().put("picker", "dir");
                        String message2 = intent.getMessage();
                        // Exceptions without a message still produce a fixed, non-null error code.
                        if (message2 == null) {
                            message2 = "DIR_PICKER_LAUNCH_FAILED";
                        }
                        this.this$0.postEvent(GalnerioAndroidRuntime.buildResponse(this.requestId, this.type, this.issuedAtEpochMs, "error", true, "unknown", message, message2));
                    }
                    return;
                }
                default: {
                    try {
                        this.this$0.activity.startActivityForResult(this.$picker, 8841);
                    }
                    catch (Exception intent2) {
                        if (this.this$0.filePickerRequest == this.inFlight) {
                            this.this$0.filePickerRequest = null;
                        }
                        JSONObject message3 = new JSONObject().put("picker", "file");
                        String message4 = intent2.getMessage();
                        if (message4 == null) {
                            message4 = "FILE_PICKER_LAUNCH_FAILED";
                        }
                        this.this$0.postEvent(GalnerioAndroidRuntime.buildResponse(this.requestId, this.type, this.issuedAtEpochMs, "error", true, "unknown", message3, message4));
                    }
                }
            }
        } catch (Throwable thrown) {
            // JSONException from the builders leaves run() unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
