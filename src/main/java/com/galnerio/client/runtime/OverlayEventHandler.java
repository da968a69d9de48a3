/*
 * A Function1 with two behaviours, picked by the kind each constructor fixes. Kind 0 receives the
 * Result of enqueueing an overlay action and dispatches an ok or error envelope through
 * GalnerioDjowRegistry. Kind 1 receives a camera frame probe Outcome and, if that probe is still
 * current, closes the sentinel session and emits a diagnostic result. The two kinds store
 * different types in target, view and payload, so each branch casts them back. Kind 0 holds a
 * swipe direction, the overlay view and the event JSON; kind 1 holds the diagnostics object, a Ref
 * with the probe and the camera id array.
 */
package com.galnerio.client.runtime;

import com.galnerio.client.input.GalnerioRustBridge;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class OverlayEventHandler implements Function1 {
    public final int kind;
    public final Object payload;
    public final String eventId;
    public final String section;
    public final String gesture;
    public final Object target;
    public final Object view;
    public final long startedAtMillis;

    /**
     * Kind 1 constructor: eventId is later passed unchanged to close_sentinel_session, and
     * section, gesture and startedAtMillis go into buildResult.
     */
    public OverlayEventHandler(GalnerioAndroidDiagnostics galnerioAndroidDiagnostics, Ref.ObjectRef probeHolder, String str, String[] strArr, String str2, String str3, long j) {
        this.kind = 1;
        this.target = galnerioAndroidDiagnostics;
        this.view = probeHolder;
        this.eventId = str;
        this.payload = strArr;
        this.section = str2;
        this.gesture = str3;
        this.startedAtMillis = j;
    }

    /**
     * Kind 0 constructor. str4 may be null, in which case neither envelope gets a swipe_direction.
     */
    public OverlayEventHandler(String str, String str2, String str3, String str4, DjowOverlayView djowOverlayView, long j, JSONObject jSONObject) {
        this.kind = 0;
        this.eventId = str;
        this.section = str2;
        this.gesture = str3;
        this.target = str4;
        this.view = djowOverlayView;
        this.startedAtMillis = j;
        this.payload = jSONObject;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    String str = this.eventId;
                    String str2 = this.section;
                    String str3 = this.gesture;
                    String str4 = (String) this.target;
                    DjowOverlayView djowOverlayView = (DjowOverlayView) this.view;
                    long j = this.startedAtMillis;
                    JSONObject jSONObject = (JSONObject) this.payload;
                    // obj is a Kotlin Result value: a Failure instance means the enqueue failed,
                    // and anything else counts as success.
                    if (obj instanceof Result.Failure) {
                        Throwable th = ((Result.Failure) obj).exception;
                        if (th == null) {
                            th = new IllegalStateException("DJOW_ACTION_ENQUEUE_FAILED");
                        }
                        // A runtime that is not ready maps to RUNTIME_NOT_READY. Otherwise the
                        // message goes through sanitizeCode, with DJOW_ACTION_ENQUEUE_FAILED
                        // as the default.
                        String validCodeOrDefault = th instanceof RuntimeCoreNotReadyException ? "RUNTIME_NOT_READY" : GalnerioAndroidDjowKt.sanitizeCode(th.getMessage(), "DJOW_ACTION_ENQUEUE_FAILED");
                        GalnerioAndroidDjowKt.reportNativeFailure("djow.action.enqueue", validCodeOrDefault);
                        // queued false records that the event never reached the queue; raw_stored
                        // is false on both paths.
                        JSONObject put = new JSONObject().put("event_id", str).put("section", str2).put("gesture", str3).put("queued", false).put("raw_stored", false);
                        if (str4 != null) {
                            put.put("swipe_direction", str4);
                        }
                        GalnerioDjowRegistry.dispatchEvent(djowOverlayView.getContext().getApplicationContext(), GalnerioAndroidDjowKt.buildEnvelope(djowOverlayView.getContext().getApplicationContext(), "error", "action_enqueue_failed", "put:sinapse/event", str, j, put, GalnerioDjowRegistry.buildCapabilityEntry(djowOverlayView.getContext().getApplicationContext(), "djow_overlay", "available"), validCodeOrDefault));
                    } else {
                        // Reparsing the string gives an independent copy, so removing raw_action
                        // does not touch the payload this handler keeps.
                        JSONObject jSONObject2 = new JSONObject(jSONObject.toString());
                        jSONObject2.remove("raw_action");
                        JSONObject put2 = new JSONObject().put("event_id", str).put("section", str2).put("gesture", str3).put("sinapse_event", jSONObject2).put("queued", true).put("raw_stored", false);
                        if (str4 != null) {
                            put2.put("swipe_direction", str4);
                        }
                        // The success envelope uses status ok and kind action_selected on the same
                        // put:sinapse/event route and capability entry as the error path, and
                        // passes no error code.
                        GalnerioDjowRegistry.dispatchEvent(djowOverlayView.getContext().getApplicationContext(), GalnerioAndroidDjowKt.buildEnvelopeWithDefaults(djowOverlayView.getContext().getApplicationContext(), "ok", "action_selected", "put:sinapse/event", str, j, put2, GalnerioDjowRegistry.buildCapabilityEntry(djowOverlayView.getContext().getApplicationContext(), "djow_overlay", "available"), null, 256));
                    }
                    return Unit.INSTANCE;
                default:
                    // Kind 1: here the argument is the probe Outcome itself, not a Result.
                    GalnerioCameraFrameProbe.Outcome outcome = (GalnerioCameraFrameProbe.Outcome) obj;
                    String str5 = this.section;
                    String str6 = this.gesture;
                    long j2 = this.startedAtMillis;
                    boolean z = outcome.observed;
                    GalnerioAndroidDiagnostics galnerioAndroidDiagnostics = (GalnerioAndroidDiagnostics) this.target;
                    Ref.ObjectRef probeHolder = (Ref.ObjectRef) this.view;
                    GalnerioCameraFrameProbe galnerioCameraFrameProbe = galnerioAndroidDiagnostics.cameraProbe;
                    GalnerioCameraFrameProbe galnerioCameraFrameProbe2 = (GalnerioCameraFrameProbe) probeHolder.element;
                    // Only the probe still installed on the diagnostics object is finished. If
                    // another probe has replaced it, this outcome is dropped without closing a
                    // session or emitting anything.
                    if (galnerioCameraFrameProbe == galnerioCameraFrameProbe2) {
                        galnerioAndroidDiagnostics.cameraProbe = null;
                        galnerioAndroidDiagnostics.sentinelSessionId = null;
                        String str7 = this.eventId;
                        // The session is closed before the report is built. A close failure is
                        // recorded, and it becomes the reported error only when the outcome
                        // carries no error of its own.
                        Object closeResult = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(str7);
                        Throwable th2 = closeResult instanceof Result.Failure ? ((Result.Failure) closeResult).exception : null;
                        if (th2 != null) {
                            GalnerioCrashVault.record("camera_probe.close_session", th2, false);
                        }
                        String str8 = outcome.error;
                        if (str8 == null) {
                            str8 = closeResult instanceof Result.Failure ? "CAMERA_PROBE_SESSION_CLOSE_FAILED" : null;
                        }
                        // camera_count is the length of the camera id array captured at
                        // construction.
                        JSONObject put3 = new JSONObject().put("target", "camera").put("camera_count", ((String[]) this.payload).length);
                        GalnerioCameraFrameProbe galnerioCameraFrameProbe3 = (GalnerioCameraFrameProbe) probeHolder.element;
                        // The camera id is hashed before it goes into the result.
                        JSONObject put4 = put3.put("camera_id_hash", GalnerioAndroidDiagnostics.hashIdentifier(galnerioCameraFrameProbe3.camera_id)).put("frame_observed", z).put("width", outcome.width).put("height", outcome.height).put("format", outcome.format).put("raw_stored", outcome.raw_stored);
                        // Status is ok only with no error and an observed frame. For example, no
                        // error with frame_observed false gives "error", and error
                        // CAMERA_PROBE_TIMEOUT gives "timeout".
                        String status = (str8 == null && z) ? "ok" : "CAMERA_PROBE_TIMEOUT".equals(str8) ? "timeout" : "error";
                        JSONObject f = GalnerioAndroidDiagnostics.buildResult(str5, str6, j2, status, true, "granted", put4, str8);
                        galnerioAndroidDiagnostics.emitEvent("galnerio:diagnostic", f, null);
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    // Lets checked exceptions from the JSON calls pass through invoke() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
