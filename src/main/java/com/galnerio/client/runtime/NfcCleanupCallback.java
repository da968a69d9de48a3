/*
 * Finishes an NFC listening session. The first result disposes of the NFC listener, records any
 * cleanup failure and emits the diagnostic event, which may first be rewritten to an error. The
 * BooleanRef guard can be shared by several holders of this callback, and once it is set every
 * later call only returns Unit.
 */
package com.galnerio.client.runtime;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class NfcCleanupCallback implements Function1 {
    public NfcCleanupCallback(Ref.BooleanRef guard, GalnerioAndroidDiagnostics diagnostics, String tag, String label, long startedAt) {
        this.guard = guard;
        this.diagnostics = diagnostics;
        this.tag = tag;
        this.label = label;
        this.startedAt = startedAt;
    }

    public final Ref.BooleanRef guard;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final String tag;
    public final String label;
    public final long startedAt;

    @Override
    public final Object invoke(Object value) {
                // Any value that is not a JSONObject throws ClassCastException here.
                JSONObject output = (JSONObject) value;
    
                // Only the first result is delivered; later ones are ignored.
                if (!this.guard.element) {
                    // The guard is set before cleanup and emitting, so a call made during them
                    // sees it and returns.
                    this.guard.element = true;
                    GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
                    // The return value is checked against Result.Failure, and any other value
                    // counts as a successful cleanup.
                    Object cleanup = diagnostics.disposeNfcListener();
                    Throwable cleanupError = (cleanup instanceof Result.Failure ? ((Result.Failure) cleanup).exception : null);
    
                    if (cleanupError != null) {
                        // The failure is recorded with false as the third argument, and the event
                        // is still emitted afterwards.
                        GalnerioCrashVault.record("nfc_listener.cleanup", cleanupError, false);
                    }
    
                    // An "ok" result is replaced by a NFC_LISTENER_CLEANUP_FAILED error only when
                    // cleanup is a Result.Failure. It keeps the original details, or {} if there are none.
                    // Non-ok results pass through unchanged.
                    JSONObject diagnostic = cleanup instanceof Result.Failure && Intrinsics.areEqual(output.optString("status"), "ok")
                            ? GalnerioAndroidDiagnostics.buildResult(
                                    this.tag,
                                    this.label,
                                    this.startedAt,
                                    "error",
                                    true,
                                    "not_required",
                                    output.optJSONObject("details") == null ? new JSONObject() : output.optJSONObject("details"),
                                    "NFC_LISTENER_CLEANUP_FAILED")
                            : output;
                    // Emitted only after disposeNfcListener has returned, with null as the third
                    // argument.
                    diagnostics.emitEvent("galnerio:diagnostic", diagnostic, null);
                }
    
                return Unit.INSTANCE;
            }
}
