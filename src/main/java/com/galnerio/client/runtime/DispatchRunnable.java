/*
 * Runs one deferred task chosen by opcode (0 to 14, with any other value running the microphone
 * loop), casting target and payload to the types that opcode expects. The tasks hand bootstrap off
 * to MainActivity, settle WebView timeouts once through a shared AtomicBoolean, and turn a scanned
 * NFC tag into a sentinel event through the Rust bridge that is then queued, stored and broadcast.
 * Others rearm the sentinel after boot, post to the WebView or a JavaScript reply proxy, launch
 * activities and stream microphone samples. Most branches catch their own failures as Kotlin
 * Result values and record them, and anything left escapes run() unchanged through sneakyThrow.
 */
package com.galnerio.client.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.nfc.Tag;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import com.galnerio.client.armed.SentinelConstants;
import com.galnerio.client.input.GalnerioRustBridge;
import sentinel.SignalParser;
import sentinel.TargetRegistry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ExceptionsKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(). What target and payload must be depends on it, and a mismatch
     * throws ClassCastException only when run() executes.
     */
    public final int opcode;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(int opcode, Object target, Object payload) {
        this.opcode = opcode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // This try only rethrows, letting checked exceptions from JSONObject put, getString and
        // getDouble leave run() without a throws clause.
        try {
            switch (this.opcode) {
                case 0: {
                    BootstrapActivity activity = (BootstrapActivity) this.target;
                    Object result = this.payload;
                    // The flag is cleared before the finishing check, so it is reset even when the
                    // activity is already finishing or destroyed.
                    activity.startingFlag.set(false);
                    // Nothing is rendered and nothing is started for an activity that is finishing
                    // or destroyed.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        RuntimeBootstrapSnapshot snapshot = RuntimeBootstrap.currentSnapshot(activity);
                        activity.renderSnapshot(snapshot);
                        // A failed result, or a handoff already pending, leaves only the rendered
                        // snapshot on screen and does not start MainActivity.
                        if ((result instanceof Result.Failure) || activity.pendingResume) {
                            return;
                        }
                        // Set before startActivity, so a second successful result reaching this
                        // branch returns at the check above instead of launching MainActivity
                        // twice.
                        activity.pendingResume = true;
                        // The launching intent is copied so its extras reach MainActivity, minus
                        // the recovery-only flag and plus the handoff marker.
                        Intent mainIntent = new Intent(activity.getIntent());
                        mainIntent.setClass(activity, MainActivity.class);
                        mainIntent.removeExtra("galnerio.bootstrap.recovery_only");
                        mainIntent.putExtra("galnerio.bootstrap.handoff", true);
                        Object startResult;
                        try {
                            activity.startActivity(mainIntent);
                            startResult = Unit.INSTANCE;
                        } catch (Throwable th) {
                            startResult = ResultKt.createFailure(th);
                        }
                        // The bootstrap activity finishes only after a successful launch. On a
                        // failed launch it stays open to show the snapshot rendered again below.
                        if (!(startResult instanceof Result.Failure)) {
                            activity.finish();
                        }
                        Throwable throwable = startResult instanceof Result.Failure ? ((Result.Failure) startResult).exception : null;
                        if (throwable != null) {
                            // Clearing pendingResume lets a later successful result attempt the
                            // handoff again. The snapshot is rendered again after
                            // onTauriStartFailed has been told of the error.
                            activity.pendingResume = false;
                            RuntimeBootstrap.onTauriStartFailed(activity, throwable);
                            RuntimeBootstrapSnapshot snapshot2 = RuntimeBootstrap.currentSnapshot(activity);
                            activity.renderSnapshot(snapshot2);
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 1: {
                    AtomicBoolean settled = (AtomicBoolean) this.target;
                    Function1 callback = (Function1) this.payload;
                    // compareAndSet lets only the first settler through. If another path has
                    // already set the flag, this timeout does nothing; otherwise the callback gets
                    // a failure Result carrying UI_WEBVIEW_EVALUATION_TIMEOUT.
                    if (settled.compareAndSet(false, true)) {
                        callback.invoke(ResultKt.createFailure(new IllegalStateException("UI_WEBVIEW_EVALUATION_TIMEOUT")));
                        return;
                    }
                    return;
                }
                case 2: {
                    AtomicBoolean settled = (AtomicBoolean) this.target;
                    CallbackDispatcher callback = (CallbackDispatcher) this.payload;
                    // Same single-settle rule as opcode 1, but this timeout reports plain false
                    // instead of a failure Result.
                    if (settled.compareAndSet(false, true)) {
                        callback.invoke(Boolean.FALSE);
                        return;
                    }
                    return;
                }
                case 3: {
                    GalnerioAndroidDiagnostics diagnostics = (GalnerioAndroidDiagnostics) this.target;
                    SingleShotCallback callback = (SingleShotCallback) this.payload;
                    try {
                        // Checks whether the page flag is strictly true. DeliveryReadyCallback
                        // receives the evaluated value, and a throw from evaluateJavascript
                        // answers false at once.
                        diagnostics.webView.evaluateJavascript("window.__GALNERIO_UI_DELIVERY_READY__===true", new DeliveryReadyCallback(callback));
                    } catch (Exception unused) {
                        callback.invoke(Boolean.FALSE);
                    }
                    return;
                }
                case 4: {
                    GalnerioAndroidDiagnostics diagnostics = (GalnerioAndroidDiagnostics) this.target;
                    String id = (String) this.payload;
                    // The reader is stopped only while the request that armed this timeout is
                    // still the current one, so a stale timeout leaves a newer request running.
                    if (Objects.equals(diagnostics.requestId, id)) {
                        Object stopped = diagnostics.stopReader();
                        Throwable throwable = stopped instanceof Result.Failure ? ((Result.Failure) stopped).exception : null;
                        // A failed stop is only recorded, and no failure is reported for the
                        // request.
                        if (throwable != null) {
                            GalnerioCrashVault.record("nfc_sentinel.timeout_stop", throwable, false);
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 5: {
                    NfcCleanupCallback callback = (NfcCleanupCallback) this.target;
                    JSONObject event = (JSONObject) this.payload;
                    callback.invoke(event);
                    return;
                }
                case 6: {
                    GalnerioAndroidDiagnostics diagnostics = (GalnerioAndroidDiagnostics) this.target;
                    Tag tag = (Tag) this.payload;
                    String requestId = diagnostics.requestId;
                    // A tag that arrives with no active request, or with no nfcKey, is dropped
                    // without any report or broadcast.
                    if (requestId != null) {
                        String command = diagnostics.command;
                        long startedAt = diagnostics.startedAt;
                        String sessionId = diagnostics.nfcKey;
                        if (sessionId == null) {
                            return;
                        }
                        // detectedAt is read before normalization and the bridge calls, so it
                        // marks when the tag was handled, not when the event was queued.
                        long detectedAt = System.currentTimeMillis();
                        byte[] id = tag.getId();
                        // Only the hex form of the tag id goes on to normalization, and the event
                        // later states raw_stored as false.
                        String tagHash = GalnerioAndroidDiagnostics.toHex(id);
                        // The hex tag id is normalized together with nfcKey. A failed result ends
                        // in reportFailure, and a null value is rejected below.
                        Object normalized = GalnerioRustBridge.INSTANCE.normalize_nfc_hash_gIAlu_s(sessionId, tagHash);
                        if (normalized instanceof Result.Failure) {
                            Throwable error = ((Result.Failure) normalized).exception;
                            // A failure with no exception gets a fixed code. The error message, or
                            // that code when the message is null, becomes the reported failure
                            // reason.
                            if (error == null) {
                                error = new IllegalStateException("NFC_NORMALIZATION_FAILED");
                            }
                            GalnerioCrashVault.record("nfc_sentinel.normalize", error, false);
                            String errorMessage = error.getMessage();
                            diagnostics.reportFailure(command, requestId, startedAt, errorMessage == null ? "NFC_NORMALIZATION_FAILED" : errorMessage);
                            return;
                        }
                        String value = (String) normalized;
                        // Parsing is limited to the nfc.tag source set. A null normalized value
                        // and a null parse result are both reported as NFC_CANDIDATE_REJECTED.
                        JSONObject signal = value != null ? SignalParser.parseSignal(value, SentinelConstants.sourceSet("nfc.tag")) : null;
                        if (signal == null) {
                            diagnostics.reportFailure(command, requestId, startedAt, "NFC_CANDIDATE_REJECTED");
                            return;
                        }
                        // The event joins section, action, source and confidence from the parsed
                        // signal with the request id, command and timings. getString and getDouble
                        // throw JSONException when the signal lacks a key.
                        JSONObject put = new JSONObject().put("event_id", "nfc_" + UUID.randomUUID()).put("type", "sentinel.detected").put("command", command).put("request_id", requestId).put("section", signal.getString("section")).put("action", signal.getString("action")).put("source", signal.getString("source")).put("confidence", signal.getDouble("confidence")).put("raw_stored", false).put("started_at", startedAt).put("detected_at", detectedAt).put("status", "detected");
                        String section = signal.getString("section");
                        String upperSection = section.toUpperCase(Locale.ROOT);
                        JSONObject eventObject = put.put("message", "Sinapse " + upperSection + " detectada por NFC.").put("error", JSONObject.NULL);
                        String runnerPayload = eventObject.toString();
                        // The event is queued for the runner before any output or teardown, so the
                        // later steps can fail without losing the detection.
                        Object enqueued = GalnerioRustBridge.INSTANCE.enqueue_runner_event_gIAlu_s("run:runner/on-nfc", runnerPayload);
                        if (enqueued instanceof Result.Failure) {
                            Throwable error = ((Result.Failure) enqueued).exception;
                            if (error == null) {
                                error = new IllegalStateException("NFC_EVENT_ENQUEUE_FAILED");
                            }
                            GalnerioCrashVault.record("nfc_sentinel.enqueue", error, false);
                            String errorMessage = error.getMessage();
                            diagnostics.reportFailure(command, requestId, startedAt, errorMessage == null ? "NFC_EVENT_ENQUEUE_FAILED" : errorMessage);
                            return;
                        }
                        eventObject.put("runner_enqueued", true);
                        Object outputResult;
                        // Output is optional, and its failure is only recorded here so that the
                        // reader and service teardown below still run.
                        try {
                            if (diagnostics.outputEnabled) {
                                JSONObject tagDiagnostics = GalnerioAndroidDiagnostics.describeTag(tag);
                                // lowPowerMode picks a notification-style display instead of the
                                // in-app panel, and the message asks for no screen wake and no
                                // persisted content.
                                JSONObject outputMessage = new JSONObject().put("module", "output_message").put("text", GalnerioAndroidDiagnostics.formatDiagnostics(tagDiagnostics)).put("style", "sand_wind_black").put("persists_content", false).put("display_mode", diagnostics.lowPowerMode ? "low_power_notification" : "in_app_panel").put("screen_wake", false);
                                diagnostics.showOutputMessage(outputMessage);
                                eventObject.put("output_message", outputMessage);
                            }
                            outputResult = Unit.INSTANCE;
                        } catch (Throwable th) {
                            outputResult = ResultKt.createFailure(th);
                        }
                        Throwable throwable3 = outputResult instanceof Result.Failure ? ((Result.Failure) outputResult).exception : null;
                        if (throwable3 != null) {
                            GalnerioCrashVault.record("nfc_sentinel.output_message", throwable3, false);
                        }
                        // Both teardown steps run whatever the other's result, and their failures
                        // are recorded only afterwards.
                        Object stopResult = diagnostics.stopReader();
                        Object serviceStopResult = diagnostics.stopService(CollectionsKt.listOf("nfc"), false, requestId, command, false);
                        Throwable throwable4 = stopResult instanceof Result.Failure ? ((Result.Failure) stopResult).exception : null;
                        if (throwable4 != null) {
                            GalnerioCrashVault.record("nfc_sentinel.stop_reader", throwable4, false);
                        }
                        Throwable throwable5 = serviceStopResult instanceof Result.Failure ? ((Result.Failure) serviceStopResult).exception : null;
                        if (throwable5 != null) {
                            GalnerioCrashVault.record("nfc_sentinel.stop_service", throwable5, false);
                        }
                        if ((outputResult instanceof Result.Failure) || (stopResult instanceof Result.Failure) || (serviceStopResult instanceof Result.Failure)) {
                            // When several steps fail, the code names the first in order: output,
                            // then reader stop, then service stop. For example, with output fine
                            // and both stops failing, the code is NFC_READER_MODE_STOP_FAILED, and
                            // the flags show reader_stopped false and service_stop_requested
                            // false.
                            String code = outputResult instanceof Result.Failure ? "NFC_OUTPUT_MESSAGE_FAILED" : stopResult instanceof Result.Failure ? "NFC_READER_MODE_STOP_FAILED" : "SENTINEL_SERVICE_STOP_FAILED";
                            eventObject.put("type", "sentinel.error").put("status", "error").put("message", "NFC detectado e enfileirado, mas a finalização nativa falhou.").put("error", code).put("detection_enqueued", true).put("reader_stopped", !(stopResult instanceof Result.Failure)).put("service_stop_requested", !(serviceStopResult instanceof Result.Failure));
                        }
                        // The final event, success or error, is saved as the last target and
                        // broadcast only to this app's own package through setPackage.
                        TargetRegistry.lastTarget = eventObject.toString();
                        diagnostics.context.sendBroadcast(new Intent("com.galnerio.client.SENTINEL_EVENT").setPackage(diagnostics.context.getPackageName()).putExtra("payload", eventObject.toString()));
                        return;
                    }
                    return;
                }
                case 7: {
                    GalnerioAndroidDjow djow = (GalnerioAndroidDjow) this.target;
                    String script = (String) this.payload;
                    // Fire and forget: there is no result callback, so the script's value is
                    // dropped.
                    djow.webView.evaluateJavascript(script, null);
                    return;
                }
                case 8: {
                    GalnerioAndroidDjow djow = (GalnerioAndroidDjow) this.target;
                    Intent intent = (Intent) this.payload;
                    Object requestResult;
                    try {
                        // Request code 8844 marks the reply that comes back through
                        // onActivityResult. If the launch throws, the pending capture is cleared
                        // with a failure code.
                        djow.activity.startActivityForResult(intent, 8844);
                        requestResult = Unit.INSTANCE;
                    } catch (Throwable th) {
                        requestResult = ResultKt.createFailure(th);
                    }
                    if (requestResult instanceof Result.Failure) {
                        djow.clearContextCapture("DJOW_CONTEXT_CAPTURE_PERMISSION_REQUEST_FAILED");
                        return;
                    }
                    return;
                }
                case 9: {
                    GalnerioAndroidRuntime runtime = (GalnerioAndroidRuntime) this.target;
                    JSONObject detail = (JSONObject) this.payload;
                    // detail is inserted through JSONObject.toString, so it appears in the script
                    // as an object literal.
                    runtime.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('galnerio:runtime', { detail: " + detail + " }));", null);
                    return;
                }
                case 10: {
                    Context context = (Context) this.target;
                    BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) this.payload;
                    // The finally block clears this boot flag and finishes the broadcast's
                    // PendingResult on every path, including the early return when no intent is
                    // stored.
                    AtomicBoolean started = GalnerioBootReceiver.bootInProgress;
                    try {
                        Object pendingIntentResult = SentinelConstants.loadPendingIntent(context);
                        // throwOnFailure turns a failed load into an exception, which the catch
                        // below maps to a code.
                        ResultKt.throwOnFailure(pendingIntentResult);
                        Intent intent = (Intent) pendingIntentResult;
                        if (intent == null) {
                            return;
                        }
                        GalnerioRuntimeApplication app;
                        // Only an GalnerioRuntimeApplication context can start the runtime, and any
                        // other context ends as RUNTIME_NOT_READY.
                        if (context instanceof GalnerioRuntimeApplication) {
                            app = (GalnerioRuntimeApplication) context;
                        } else {
                            app = null;
                        }
                        if (app == null) {
                            throw new IllegalStateException("RUNTIME_NOT_READY");
                        }
                        Object runtimeResult = RuntimeBootstrap.startRuntime(app);
                        // Only the failure matters here, so any success value is reduced to Unit.
                        if (!(runtimeResult instanceof Result.Failure)) {
                            runtimeResult = Unit.INSTANCE;
                        }
                        Throwable cause = runtimeResult instanceof Result.Failure ? ((Result.Failure) runtimeResult).exception : null;
                        if (cause != null) {
                            // Keeps the RUNTIME_NOT_READY message with the start failure attached
                            // as cause.
                            throw new IllegalStateException("RUNTIME_NOT_READY", cause);
                        }
                        SentinelConstants.dispatchIntent(context, intent);
                        return;
                    } catch (Exception e) {
                        // Only known error codes are reported as-is; anything else becomes the generic code.
                        String message = e.getMessage();
                        String code = null;
                        if (message != null) {
                            if (GalnerioBootReceiver.bootErrorCodes.contains(message)) {
                                code = message;
                            }
                            if (code == null) {
                                code = "SENTINEL_BOOT_REARM_FAILED";
                            }
                        } else {
                            code = "SENTINEL_BOOT_REARM_FAILED";
                        }
                        // The recorded exception's message is only the code, and the original is
                        // attached as suppressed so its details stay in the record. For example, a
                        // message not in bootErrorCodes is recorded as SENTINEL_BOOT_REARM_FAILED.
                        IllegalStateException wrapped = new IllegalStateException(code);
                        ExceptionsKt.addSuppressed(wrapped, e);
                        GalnerioCrashVault.record("sentinel.boot_configuration", wrapped, false);
                        return;
                    } finally {
                        started.set(false);
                        pending.finish();
                    }
                }
                case 11: {
                    JavaScriptReplyProxy replyProxy = (JavaScriptReplyProxy) this.target;
                    String value = (String) this.payload;
                    try {
                        // Any error from posting to the page is swallowed, and nothing is logged.
                        replyProxy.postMessage(value);
                    } catch (Throwable th) {
                    }
                    return;
                }
                case 12: {
                    Context service = (GalnerioTamaigotOverlayService) this.target;
                    Intent exportIntent = (Intent) this.payload;
                    Object startResult;
                    try {
                        // A launch failure is logged as a warning with its message and is not
                        // rethrown.
                        service.startActivity(exportIntent);
                        startResult = Unit.INSTANCE;
                    } catch (Throwable th) {
                        startResult = ResultKt.createFailure(th);
                    }
                    Throwable throwable7 = startResult instanceof Result.Failure ? ((Result.Failure) startResult).exception : null;
                    if (throwable7 != null) {
                        GalnerioLog.record("warn", "tamaigot.export", null, throwable7.getMessage(), null, null);
                        return;
                    }
                    return;
                }
                case 13: {
                    Object result = this.payload;
                    Function0 onSettled = (Function0) this.target;
                    // A failed settlement is reported, and onSettled runs in both cases.
                    Throwable throwable8 = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (throwable8 != null) {
                        MainActivity.reportFailure("ui_delivery.settle", "UI_DELIVERY_SETTLEMENT_FAILED", throwable8);
                    }
                    onSettled.invoke();
                    return;
                }
                case 14: {
                    WebView webView = (WebView) this.target;
                    String url = (String) this.payload;
                    webView.loadUrl(url);
                    return;
                }
                default: {
                    TamaigotEar ear = (TamaigotEar) this.target;
                    AudioRecord record = (AudioRecord) this.payload;
                    // -19 is Android's urgent-audio thread priority, which raises the priority of
                    // the thread that runs this read loop.
                    android.os.Process.setThreadPriority(-19);
                    // One 1024-sample buffer is reused. Each chunk is copied out into a new array
                    // before the next read overwrites it.
                    short[] pcm = new short[1024];
                    // Loops until running is cleared elsewhere or a read reports an error.
                    while (ear.running) {
                        int read = record.read(pcm, 0, pcm.length);
                        // A negative read is an AudioRecord error code. The loop logs it, marks
                        // the ear as not running and exits.
                        if (read < 0) {
                            GalnerioLog.record("warn", "tamaigot.ear", null, "the microphone stopped: " + read, null, null);
                            ear.running = false;
                            return;
                        } else if (read != 0) {
                            CallbackDispatcher callback = ear.callback;
                            // 16-bit PCM samples are converted to little-endian float32 in [-1, 1).
                            ByteBuffer allocate = ByteBuffer.allocate(read * 4).order(ByteOrder.LITTLE_ENDIAN);
                            int i = 0;
                            while (i < read) {
                                // Dividing by 32768 maps -32768 to -1.0 and 32767 to about
                                // 0.99997; for example 16384 becomes 0.5. Each sample takes 4
                                // bytes, so a full 1024-sample read yields 4096 bytes.
                                allocate.putFloat(((float) pcm[i]) / 32768.0f);
                                i++;
                            }
                            // A new array is allocated for each chunk, so the callback may hold on
                            // to it.
                            callback.invoke(allocate.array());
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves run() as thrown.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * service is not stored, and only replyProxy and value are kept for opcode 11.
     */
    public DispatchRunnable(GalnerioTamaigotOverlayService service, JavaScriptReplyProxy replyProxy, String value) {
        this.opcode = 11;
        this.target = replyProxy;
        this.payload = value;
    }

    /**
     * Keeps the settlement result and callback for opcode 13.
     */
    public DispatchRunnable(Object result, Function0 onSettled, MainActivity activity) {
        this.opcode = 13;
        this.payload = result;
        this.target = onSettled;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is and the
        // method never returns normally.
        throw (T) thrown;
    }
}
