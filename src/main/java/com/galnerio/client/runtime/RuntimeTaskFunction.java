/*
 * A Function0 that runs one of six small runtime tasks, chosen by kind, on a single untyped
 * payload. The caller must pair each kind with the matching payload type, or the cast throws
 * ClassCastException. The tasks enqueue a sinapse event, react to a captured screenshot, build a
 * sandbox runner, strip sentinel extras from an intent, read the bootstrap snapshot, or build a
 * share intent parser. Bridge calls report failure by returning a Kotlin Result.Failure rather
 * than throwing, so each one is checked with instanceof.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.content.Intent;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.UUID;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

import share.ShareIntentParser;

public final class RuntimeTaskFunction implements Function0 {
    public final int kind;
    public final Object payload;

    public RuntimeTaskFunction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            // Kind 0 expects a JSONObject, 1 GalnerioAndroidDiagnostics, 2 GalnerioAndroidRuntime, 3
            // Intent and 4 Context. Any other value falls to the share-ingress case and needs a
            // ShareIngressActivity.
            switch (this.kind) {
                case 0:
                    return enqueueSinapseEvent();
                case 1:
                    return handleScreenshotCaptured();
                case 2:
                    return createSandboxRunner();
                case 3:
                    return clearSentinelExtras();
                case 4:
                    return loadBootstrapSnapshot();
                default:
                    return createShareIngressComponent();
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Serializes the payload and enqueues it on the "run:runner/on-sinapse" channel. The bridge
     * result is returned as it came.
     */
    public final Object enqueueSinapseEvent() {
        Object obj = this.payload;
        JSONObject jSONObject = (JSONObject) obj;
        String jSONObject2 = jSONObject.toString();
        return GalnerioRustBridge.INSTANCE.enqueue_runner_event_gIAlu_s("run:runner/on-sinapse", jSONObject2);
    }

    public final Unit clearSentinelExtras() {
        Object obj = this.payload;
        Intent intent = (Intent) obj;
        // The sentinel event JSON and its persisted flag are removed together, so the intent no
        // longer carries either.
        intent.removeExtra("sentinel_event_json");
        intent.removeExtra("ui_delivery_persisted");
        return Unit.INSTANCE;
    }

    public final GalnerioSandboxRunner createSandboxRunner() {
        Object obj = this.payload;
        GalnerioAndroidRuntime galnerioAndroidRuntime = (GalnerioAndroidRuntime) obj;
        Context applicationContext = galnerioAndroidRuntime.activity.getApplicationContext();
        // The runner is built on the application context rather than the activity, and gets a
        // CallbackDispatcher of kind 1 wrapping the runtime.
        return new GalnerioSandboxRunner(applicationContext, new CallbackDispatcher(1, galnerioAndroidRuntime));
    }

    public final Unit handleScreenshotCaptured() throws JSONException {
        Object obj = this.payload;
        GalnerioAndroidDiagnostics galnerioAndroidDiagnostics = (GalnerioAndroidDiagnostics) obj;
        // Nothing happens unless both a screenshot request id and a session id are set; if either
        // is null, Unit is returned with no event.
        String str = galnerioAndroidDiagnostics.screenshotRequestId;
        if (str != null) {
            String str2 = galnerioAndroidDiagnostics.screenshotSessionId;
            if (str2 != null) {
                // The bridge's answer has three outcomes. A Failure is only recorded; any value
                // other than true stops the listener and reports SCREENSHOT_POLICY_REJECTED; true
                // enqueues a screenshot event.
                Object acceptScreenshotEvent = GalnerioRustBridge.INSTANCE.accept_screenshot_event_0E7RQCE(str2, false, false);
                boolean z = acceptScreenshotEvent instanceof Result.Failure;
                if (z) {
                    GalnerioCrashVault galnerioCrashVault = GalnerioCrashVault.INSTANCE;
                    Throwable th = ((Result.Failure) acceptScreenshotEvent).exception;
                    if (th == null) {
                        th = new IllegalStateException("SCREENSHOT_POLICY_FAILED");
                    }
                    GalnerioCrashVault.record("screenshot_listener.policy", th, false);
                } else if (!Boolean.TRUE.equals(z ? null : acceptScreenshotEvent)) {
                    GalnerioCrashVault galnerioCrashVault = GalnerioCrashVault.INSTANCE;
                    GalnerioCrashVault.record("screenshot_listener.policy", new IllegalStateException("SCREENSHOT_POLICY_REJECTED"), false);
                    // The listener is stopped before the result is built, so enabled shows whether
                    // screenshotCallback is still set after stopping.
                    Object disposed = galnerioAndroidDiagnostics.stopScreenshotListener();
                    Throwable th2 = disposed instanceof Result.Failure ? ((Result.Failure) disposed).exception : null;
                    if (th2 != null) {
                        GalnerioCrashVault.record("screenshot_listener.dispose_rejected", th2, false);
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    JSONObject put = new JSONObject().put("enabled", galnerioAndroidDiagnostics.screenshotCallback != null);
                    JSONObject f = GalnerioAndroidDiagnostics.buildResult("#screenshot-listener", str, currentTimeMillis, "error", true, "granted", put, "SCREENSHOT_POLICY_REJECTED");
                    galnerioAndroidDiagnostics.emitEvent("galnerio:diagnostic", f, null);
                } else {
                    long currentTimeMillis2 = System.currentTimeMillis();
                    // Each event gets a fresh id of the form screenshot_ followed by a random
                    // UUID, and states that no content or raw data was captured.
                    JSONObject put2 = new JSONObject().put("id", "screenshot_" + UUID.randomUUID()).put("source", "android_screen_capture_callback").put("detected_at", currentTimeMillis2).put("content_captured", false).put("raw_stored", false);
                    String jSONObject = put2.toString();
                    Object enqueueResult = GalnerioRustBridge.INSTANCE.enqueue_runner_event_gIAlu_s("run:runner/on-screenshot", jSONObject);
                    if (enqueueResult instanceof Result.Failure) {
                        Throwable th3 = ((Result.Failure) enqueueResult).exception;
                        if (th3 == null) {
                            th3 = new IllegalStateException("SCREENSHOT_EVENT_ENQUEUE_FAILED");
                        }
                        GalnerioCrashVault galnerioCrashVault = GalnerioCrashVault.INSTANCE;
                        GalnerioCrashVault.record("screenshot_listener.enqueue", th3, false);
                        // The failure report keeps the generated event id so the diagnostic can be
                        // matched to the attempted event.
                        JSONObject put3 = new JSONObject().put("event_id", put2.getString("id")).put("raw_stored", false);
                        String message = th3.getMessage();
                        if (message == null) {
                            message = "SCREENSHOT_EVENT_ENQUEUE_FAILED";
                        }
                        JSONObject f2 = GalnerioAndroidDiagnostics.buildResult("#screenshot-listener", str, currentTimeMillis2, "error", true, "granted", put3, message);
                        galnerioAndroidDiagnostics.emitEvent("galnerio:diagnostic", f2, null);
                    } else {
                        // runner_enqueued is added after the event was serialized for the bridge,
                        // so only the diagnostic copy carries it.
                        put2.put("runner_enqueued", true);
                        JSONObject put4 = new JSONObject().put("screenshot_event", put2);
                        JSONObject f3 = GalnerioAndroidDiagnostics.buildResult("#screenshot-listener", str, currentTimeMillis2, "ok", true, "granted", put4, null);
                        galnerioAndroidDiagnostics.emitEvent("galnerio:diagnostic", f3, null);
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }

    public final ShareIntentParser createShareIngressComponent() {
        Object obj = this.payload;
        ShareIngressActivity shareIngressActivity = (ShareIngressActivity) obj;
        Context applicationContext = shareIngressActivity.getApplicationContext();
        // The parser is built on the activity's application context, not on the activity.
        return new ShareIntentParser(applicationContext);
    }

    public final Object loadBootstrapSnapshot() {
        Context context = (Context) this.payload;
        RuntimeCoreReadiness runtimeCoreReadiness = RuntimeCoreReadiness.INSTANCE;
        // The payload must be a Context, and the snapshot is returned unchanged as the task
        // result.
        RuntimeBootstrapSnapshot snapshot = RuntimeBootstrap.currentSnapshot(context);
        return snapshot;
    }

    // Lets checked exceptions from the JSON calls pass through invoke() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
