/*
 * Launches a system picker activity for a pending runtime request. Kind 0 opens the directory
 * picker under DIR_PICKER_REQUEST, and any other kind opens the file picker under
 * FILE_PICKER_REQUEST. If the launch throws, it clears the runtime's matching request slot, but
 * only when the slot still holds this request. It then posts an error response event that carries
 * the picker type and the exception message.
 */
package com.galnerio.client.runtime;

import android.content.Intent;

import org.json.JSONObject;

public final class PickerLauncher implements Runnable {
    public final Intent picker;
    /**
     * Compared by identity with the runtime's request slot, so the launcher clears only its own
     * request.
     */
    public final GalnerioAndroidRuntime.PendingRequest inFlight;
    public final long issuedAtEpochMs;
    public final int kind;
    public final String command;
    public final GalnerioAndroidRuntime runtime;
    public final String requestId;

    public PickerLauncher(GalnerioAndroidRuntime runtime, Intent picker, GalnerioAndroidRuntime.PendingRequest pendingRequest, String command, String requestId, long issuedAtEpochMs, int kind) {
        this.kind = kind;
        this.runtime = runtime;
        this.picker = picker;
        this.inFlight = pendingRequest;
        this.command = command;
        this.requestId = requestId;
        this.issuedAtEpochMs = issuedAtEpochMs;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    try {
                        // Separate request codes keep directory results apart from file results.
                        this.runtime.activity.startActivityForResult(this.picker, GalnerioAndroidRuntime.DIR_PICKER_REQUEST);
                    }
                    catch (Exception e) {
                        // The identity check means a newer request that has already replaced this
                        // one in the slot is left in place.
                        if (this.runtime.dirPickerRequest == this.inFlight) {
                            this.runtime.dirPickerRequest = null;
                        }
                        JSONObject message = new JSONObject().put("picker", "dir");
                        String message2 = e.getMessage();
                        if (message2 == null) {
                            // Fallback message used when the exception has none.
                            message2 = "DIR_PICKER_LAUNCH_FAILED";
                        }
                        // The response reuses the request's command, id and original timestamp, so
                        // it can be matched with the request that started the picker.
                        this.runtime.postEvent(GalnerioAndroidRuntime.buildResponse(this.command, this.requestId, this.issuedAtEpochMs, "error", true, "unknown", message, message2));
                    }
                    return;
                }
                default: {
                    try {
                        this.runtime.activity.startActivityForResult(this.picker, GalnerioAndroidRuntime.FILE_PICKER_REQUEST);
                    }
                    catch (Exception e) {
                        if (this.runtime.filePickerRequest == this.inFlight) {
                            this.runtime.filePickerRequest = null;
                        }
                        JSONObject message3 = new JSONObject().put("picker", "file");
                        String message4 = e.getMessage();
                        if (message4 == null) {
                            message4 = "FILE_PICKER_LAUNCH_FAILED";
                        }
                        // Same failure handling as the directory branch, but labelled "file" with
                        // its own fallback message.
                        this.runtime.postEvent(GalnerioAndroidRuntime.buildResponse(this.command, this.requestId, this.issuedAtEpochMs, "error", true, "unknown", message3, message4));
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
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
