/*
 * Hosts the Tauri web runtime on Android and connects native subsystems to it. onCreate runs the
 * runtime bootstrap and falls back to a recovery activity on startup failures. onWebViewReady then
 * builds the diagnostics, runtime and djow helpers and installs a web message bridge over them.
 * Activity callbacks such as key, touch, activity results, permission results, resume and destroy
 * are routed into those helpers, whose fields this class reads and clears directly. Queued
 * sentinel and action-alarm deliveries are drained on the main thread one item at a time, with
 * backoff retries and a single worker thread. A consent overlay maps a capability or command to
 * permission steps, asks for one at a time, and survives recreation through the saved instance
 * state.
 */
package com.galnerio.client.runtime;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.input.GalnerioRustBridge;
import com.galnerio.client.runtime.delivery.SentinelDeliveryTask;
import scheduling.TaskRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle, delivery and permission-flow state is kept in plain fields. drainPendingDeliveries,
 * handleSentinelEvent and checkActionAlarm re-post themselves to the main looper before they touch
 * that state.
 */
public final class MainActivity extends TauriActivity {
    /**
     * Capability names are checked after normalizeTarget strips and lowercases them. A name must
     * start with a letter and may then hold up to 63 more lowercase letters, digits or
     * underscores. For example, "camera_stream" matches, while "bluetooth-scan" fails on the
     * hyphen.
     */
    public static final Pattern capabilityPattern = Pattern.compile("^[a-z][a-z0-9_]{0,63}$");
    /**
     * Commands are only stripped, never lowercased, so any uppercase letter fails. The prefix is
     * either "#" or a lowercase scheme ending in a colon, and the body that follows is 1 to 159
     * characters. For example, "run:diagnostics/alarm" splits into "run:" and "diagnostics/alarm",
     * and "#always-armed" splits into "#" and "always-armed".
     */
    public static final Pattern commandPattern = Pattern.compile(
            "^(?:#|[a-z][a-z0-9_-]*:)[a-z0-9][a-z0-9:/_.#-]{0,158}$");
    /**
     * handleSentinelEvent accepts an event only when its "type" is one of these strings. Any other
     * type is reported as UI_DELIVERY_SENTINEL_REJECTED and then acknowledged, so it is never
     * retried.
     */
    public static final Set sentinelTypes = new LinkedHashSet<>(Arrays.asList(new String[]{
            "sentinel.detected",
            "sentinel.error",
            "sentinel.service.error",
            "sentinel.service.started",
            "sentinel.service.stopped",
            "sentinel.timeout"
    }));
    /**
     * reportDeliveryFailure passes an exception message through as the error code only when the
     * message is in this set. Any other message collapses to UI_WEBVIEW_DELIVERY_FAILED, so
     * free-form exception text never becomes a delivery code.
     */
    public static final Set deliveryErrorCodes = new LinkedHashSet<>(Arrays.asList(new String[]{
            "UI_DELIVERY_ACTION_REJECTED",
            "UI_DELIVERY_SENTINEL_REJECTED",
            "UI_WEBVIEW_BRIDGE_UNAVAILABLE",
            "UI_WEBVIEW_EVALUATION_FAILED",
            "UI_WEBVIEW_EVALUATION_REJECTED",
            "UI_WEBVIEW_EVALUATION_TIMEOUT",
            "UI_WEBVIEW_NOT_READY",
            "UI_WEBVIEW_POST_FAILED",
            "UI_WEBVIEW_POST_REJECTED"
    }));
    /**
     * Main-looper handler. Alarm rechecks, delivery retries and re-posted drains are queued here,
     * and onDestroy removes the ones it tracks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so tasks submitted through executeOnWorker run one at a time in
     * submission order. onDestroy shuts it down, and executeOnWorker refuses new work once
     * destroyed is set.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in onWebViewReady and set back to null in onDestroy. Each method copies it into a
     * local variable and null-checks that copy before use.
     */
    public GalnerioAndroidDiagnostics diagnostics;
    public GalnerioAndroidRuntime runtime;
    /**
     * onDestroy sets this before any teardown. The scheduling methods check it so nothing new is
     * posted for a dying activity.
     */
    public boolean destroyed;
    /**
     * Set only on the normal startup path, after super.onCreate has returned without throwing.
     */
    public boolean coreStarted;
    /**
     * Set once the always-armed restore has either started the service or found nothing to
     * restore. A failed preference read or a failed service start leaves it false, so the next
     * onResume tries again.
     */
    public boolean sentinelRestored;
    /**
     * Attempt counter for each event id, used by scheduleRetry to choose the backoff. The entry is
     * removed when the event is reported as persisted, and all entries are cleared in onDestroy.
     */
    public final LinkedHashMap<String, Integer> retryCounts = new LinkedHashMap<>();
    /**
     * Holds at most one posted retry per event id. scheduleRetry removes an existing callback from
     * the handler before replacing it.
     */
    public final LinkedHashMap<String, Runnable> pendingRetries = new LinkedHashMap<>();
    /**
     * The single delayed drain posted by scheduleAlarmCheck. Any drain that actually runs on the
     * main thread cancels it first, because that drain supersedes it.
     */
    public Runnable alarmRetry;
    public long lastQuarantinedCount;
    /**
     * True while a delivery claim is queued or running on the worker. While it is true,
     * checkActionAlarm will not start a second claim.
     */
    public boolean actionAlarmPending;
    /**
     * The one delayed recheck posted by scheduleActionAlarmCheck. It is removed before a new one
     * is posted and when a check runs.
     */
    public Runnable actionAlarmCheck;
    /**
     * A delivery id that was already dismissed. While the alarm activity still reports this id,
     * checkActionAlarm claims nothing new. handleAlarmIntent clears it when an intent names the
     * same id again.
     */
    public String dismissedAlarmId;
    /**
     * True while a batch walk through deliverFrom is in progress, so only one walk runs at a time.
     * deliverFrom clears it at the end of the batch or when the activity is destroyed.
     */
    public boolean deliveryRunning;
    /**
     * Records that a drain was asked for but could not start, because there was no diagnostics
     * helper yet or a walk was already running. Starting a drain resets it.
     */
    public boolean sentinelPending;
    public GalnerioAndroidDjow djow;
    /**
     * Assigned only after the web message listener is installed, and set back to null in
     * onDestroy.
     */
    public GalnerioNativeBridge nativeBridge;
    /**
     * The permission overlay root. A non-null value means a permission flow is on screen, and
     * requestPermission and onSaveInstanceState rely on that meaning.
     */
    public FrameLayout flowView;
    /**
     * The text and button fields below are created by showPermissionOverlay, written by
     * renderPermissionStep and set to null by clearPermissionFlow.
     */
    public TextView stepView;
    public TextView titleView;
    public TextView descriptionView;
    public TextView feedbackView;
    public Button primaryButton;
    public Button secondaryButton;
    /**
     * Ordered steps of the current flow, with stepIndex pointing at the current one. An index
     * equal to or past the size means the flow is finished.
     */
    public List<PermissionStep> steps = Collections.emptyList();
    public int stepIndex;
    /**
     * A one-shot message that renderPermissionStep shows above the status text and then clears.
     */
    public String feedback;
    /**
     * The runtime permission whose dialog is still waiting for onRequestPermissionsResult. While
     * it is set, both overlay buttons are disabled and already granted steps are not skipped.
     */
    public String pendingRuntime;
    /**
     * True after a settings screen was opened for the current step. onResume consumes it and moves
     * on to the next step.
     */
    public boolean waitingSettings;
    /**
     * The normalized "capability:" or "command:" target of the active flow. A request for any
     * other target fails while the flow is shown.
     */
    public String flowTarget;

    /**
     * The recorded exception carries only the fixed fallback code as its message. The original
     * throwable is attached as a suppressed exception, and a null throwable records the code
     * alone.
     */
    public static void reportFailure(String stage, String fallbackCode, Throwable throwable) {
        IllegalStateException error = new IllegalStateException(fallbackCode);
        if (throwable != null) {
            error.addSuppressed(throwable);
        }
        GalnerioCrashVault.record(stage, error, false);
    }

    /**
     * Only the first key-down of a press counts (action 0 with repeat count 0), so holding a key
     * records one observation. The result sent to the "keyboard" probe carries no key code and
     * marks raw_stored as false. A JSONException thrown by put escapes unchecked through
     * sneakyThrow.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        try {
            GalnerioAndroidDiagnostics active = this.diagnostics;
            if (active != null && event.getAction() == 0 && event.getRepeatCount() == 0) {
                GalnerioAndroidDiagnostics.InputProbe probe =
                        (GalnerioAndroidDiagnostics.InputProbe) active.inputProbes.get("keyboard");
                if (probe != null) {
                    active.recordInputEvent("keyboard", probe, GalnerioAndroidDiagnostics.buildResult(
                            probe.command,
                            probe.requestId,
                            probe.startedAt,
                            "ok",
                            true,
                            "not_required",
                            new JSONObject()
                                    .put("target", "keyboard")
                                    .put("observed", true)
                                    .put("source", "android_key_event")
                                    .put("raw_stored", false),
                            null
                    ));
                }
            }
            // The event reaches the base activity whether or not a probe was recorded.
            return super.dispatchKeyEvent(event);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only ACTION_DOWN (masked action 0) counts, so one gesture yields one observation instead of
     * one per move event. The "touch" probe gets the same kind of content-free result as the
     * keyboard probe.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        try {
            GalnerioAndroidDiagnostics active = this.diagnostics;
            if (active != null && event.getActionMasked() == 0) {
                GalnerioAndroidDiagnostics.InputProbe probe =
                        (GalnerioAndroidDiagnostics.InputProbe) active.inputProbes.get("touch");
                if (probe != null) {
                    active.recordInputEvent("touch", probe, GalnerioAndroidDiagnostics.buildResult(
                            probe.command,
                            probe.requestId,
                            probe.startedAt,
                            "ok",
                            true,
                            "not_required",
                            new JSONObject()
                                    .put("target", "touch")
                                    .put("observed", true)
                                    .put("source", "android_motion_event")
                                    .put("raw_stored", false),
                            null
                    ));
                }
            }
            return super.dispatchTouchEvent(event);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Routes results by request code to three independent consumers: diagnostics handles 7731 and
     * 7732, runtime handles its file, directory and save picker codes, and djow handles 8844. The
     * runtime picker branches clear their pending request before processing it, so a second result
     * for the same code finds nothing and is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Object build;
            // The base activity sees the result first, before any of the helper branches run.
            super.onActivityResult(requestCode, resultCode, data);
            GalnerioAndroidDiagnostics active = this.diagnostics;
            if (active != null) {
                // Pairing result. Any result code other than RESULT_OK (-1) is recorded as
                // BLUETOOTH_PAIRING_CANCELLED with user_confirmed set to false.
                if (requestCode == 7731) {
                    String request = active.pairingRequestId;
                    if (request != null) {
                        String section = active.pairingSection;
                        long pendingStartedAt = active.pairingStartedAt;
                        if (resultCode != -1) {
                            active.recordPairingResult(request, GalnerioAndroidDiagnostics.buildResult(
                                    section,
                                    request,
                                    pendingStartedAt,
                                    "unavailable",
                                    true,
                                    "granted",
                                    new JSONObject()
                                            .put("result_code", resultCode)
                                            .put("user_confirmed", false),
                                    "BLUETOOTH_PAIRING_CANCELLED"
                            ));
                        } else {
                            // From API 33 the typed getParcelableExtra is used. Older versions use
                            // the untyped call plus an instanceof check, so a parcelable that is
                            // not a BluetoothDevice yields null and is reported as
                            // BLUETOOTH_PAIRING_DEVICE_MISSING.
                            int sdk = Build.VERSION.SDK_INT;
                            BluetoothDevice device;
                            if (data != null) {
                                if (sdk >= 33) {
                                    device = data.getParcelableExtra("android.companion.extra.DEVICE", BluetoothDevice.class);
                                } else {
                                    Parcelable extra = data.getParcelableExtra("android.companion.extra.DEVICE");
                                    device = extra instanceof BluetoothDevice ? (BluetoothDevice) extra : null;
                                }
                            } else {
                                device = null;
                            }
                            if (device == null) {
                                active.recordPairingResult(request, GalnerioAndroidDiagnostics.buildResult(
                                        section,
                                        request,
                                        pendingStartedAt,
                                        "error",
                                        true,
                                        "granted",
                                        new JSONObject().put("result_code", resultCode),
                                        "BLUETOOTH_PAIRING_DEVICE_MISSING"
                                ));
                            } else {
                                JSONObject response = new JSONObject()
                                        .put("result_code", resultCode)
                                        .put("user_confirmed", true);
                                // Only a hash of the address is stored. A null address is hashed
                                // as the text "unknown", so address_hash is present in every ok
                                // result.
                                String address = device.getAddress();
                                JSONObject deviceJson = new JSONObject()
                                        .put("address_hash", GalnerioAndroidDiagnostics.hashAddress(address == null ? "unknown" : address));
                                Object name;
                                // getName can throw. The failure becomes a JSON null name instead
                                // of aborting the pairing result.
                                try {
                                    name = device.getName();
                                } catch (Throwable throwable3) {
                                    name = ResultKt.createFailure(throwable3);
                                }
                                Object deviceName = name instanceof Result.Failure ? null : name;
                                deviceJson.put("name", deviceName == null ? JSONObject.NULL : deviceName);
                                build = response.put("device", deviceJson);
                                active.recordPairingResult(request, GalnerioAndroidDiagnostics.buildResult(
                                        section, request, pendingStartedAt, "ok", true, "granted", (JSONObject) build, null
                                ));
                            }
                        }
                    }
                } else if (requestCode == 7732) {
                    String adminRequestId = active.adminRequestId;
                    if (adminRequestId != null) {
                        boolean adminActive = active.isDeviceAdminActive();
                        active.recordAdminResult(adminRequestId, GalnerioAndroidDiagnostics.buildResult(
                                active.adminSection,
                                adminRequestId,
                                active.adminStartedAt,
                                adminActive ? "ok" : "permission_required",
                                true,
                                adminActive ? "granted" : "missing",
                                new JSONObject().put("device_admin_active", adminActive).put("result_code", resultCode),
                                adminActive ? null : "DEVICE_ADMIN_NOT_GRANTED"
                        ));
                    }
                }
            }
            // Each picker branch turns an exception from its handler into an error response with a
            // fixed code, so postEvent receives one event per pending request either way.
            GalnerioAndroidRuntime runtime = this.runtime;
            if (runtime != null) {
                if (requestCode == GalnerioAndroidRuntime.FILE_PICKER_REQUEST) {
                    GalnerioAndroidRuntime.PendingRequest request = runtime.filePickerRequest;
                    if (request != null) {
                        // Cleared before the handler runs, so a re-entrant or duplicate result
                        // cannot be handled twice.
                        runtime.filePickerRequest = null;
                        try {
                            build = runtime.onFilePickerResult(request, resultCode, data);
                        } catch (Throwable throwable4) {
                            build = ResultKt.createFailure(throwable4);
                        }
                        // A non-failure result is already the response JSONObject and is posted as
                        // it is.
                        Throwable throwable = build instanceof Result.Failure ? ((Result.Failure) build).exception : null;
                        if (throwable != null) {
                            GalnerioCrashVault.record("runtime.file_picker.result", throwable, false);
                            build = GalnerioAndroidRuntime.buildResponse(
                                    request.command,
                                    request.requestId,
                                    request.startedAt,
                                    "error",
                                    true,
                                    "unknown",
                                    new JSONObject().put("event", "file_picker.failed"),
                                    "FILE_PICKER_RESULT_FAILED"
                            );
                        }
                        runtime.postEvent((JSONObject) build);
                    }
                } else if (requestCode == GalnerioAndroidRuntime.DIR_PICKER_REQUEST) {
                    // The directory picker follows the same take, clear, handle and post sequence,
                    // with DIR_PICKER_RESULT_FAILED as its fallback code.
                    GalnerioAndroidRuntime.PendingRequest request = runtime.dirPickerRequest;
                    if (request != null) {
                        runtime.dirPickerRequest = null;
                        try {
                            build = runtime.onDirPickerResult(request, resultCode, data);
                        } catch (Throwable throwable4) {
                            build = ResultKt.createFailure(throwable4);
                        }
                        Throwable throwable = build instanceof Result.Failure ? ((Result.Failure) build).exception : null;
                        if (throwable != null) {
                            GalnerioCrashVault.record("runtime.dir_picker.result", throwable, false);
                            build = GalnerioAndroidRuntime.buildResponse(
                                    request.command,
                                    request.requestId,
                                    request.startedAt,
                                    "error",
                                    true,
                                    "unknown",
                                    new JSONObject().put("event", "dir_picker.failed"),
                                    "DIR_PICKER_RESULT_FAILED"
                            );
                        }
                        runtime.postEvent((JSONObject) build);
                    }
                } else if (requestCode == GalnerioAndroidRuntime.SAVE_AS_REQUEST && runtime.pendingSave != null) {
                    GalnerioAndroidRuntime.PendingOutput pendingSave = runtime.pendingSave;
                    runtime.pendingSave = null;
                    try {
                        build = runtime.onSaveResult(pendingSave, resultCode, data);
                    } catch (Throwable throwable4) {
                        build = ResultKt.createFailure(throwable4);
                    }
                    Throwable throwable = build instanceof Result.Failure ? ((Result.Failure) build).exception : null;
                    if (throwable != null) {
                        GalnerioCrashVault.record("runtime.save_as.result", throwable, false);
                        build = GalnerioAndroidRuntime.buildResponse(
                                pendingSave.command,
                                pendingSave.requestId,
                                pendingSave.startedAt,
                                "error",
                                true,
                                "unknown",
                                new JSONObject().put("event", "file_save.failed"),
                                "FILE_SAVE_RESULT_FAILED"
                        );
                    }
                    runtime.postEvent((JSONObject) build);
                }
            }
            // The djow request is snapshotted under its lock and handled only while in PERMISSION
            // phase. A request in any other phase, or none at all, makes the result stale, and it
            // is ignored.
            GalnerioAndroidDjow djow = this.djow;
            if (djow != null && requestCode == 8844) {
                GalnerioAndroidDjow.ContextCaptureRequest request2;
                synchronized (djow.lock) {
                    request2 = djow.pendingRequest;
                    if (request2 == null || request2.phase != GalnerioAndroidDjow.ContextCapturePhase.PERMISSION) {
                        request2 = null;
                    }
                }
                if (request2 != null) {
                    // A refused consent and a RESULT_OK with null data each end the capture with
                    // their own code.
                    if (resultCode != -1) {
                        djow.clearContextCapture("DJOW_CONTEXT_CAPTURE_PERMISSION_DENIED");
                    } else if (data == null) {
                        djow.clearContextCapture("DJOW_CONTEXT_CAPTURE_PERMISSION_RESULT_MISSING");
                    } else {
                        // The request id is checked again under the lock because the pending
                        // request may have been cleared or replaced since the first check. If it
                        // changed, the method returns without starting any service.
                        synchronized (djow.lock) {
                            GalnerioAndroidDjow.ContextCaptureRequest capture = djow.pendingRequest;
                            if (capture == null || !Objects.equals(capture.requestId, request2.requestId)) {
                                return;
                            }
                            // The phase moves to CAPTURE, and any earlier timeout task is removed
                            // before a new one is posted 15,000 ms out, so only one timeout is
                            // pending per capture.
                            capture.phase = GalnerioAndroidDjow.ContextCapturePhase.CAPTURE;
                            Handler djowHandler = djow.handler;
                            Runnable existingTimeout = djow.timeoutTask;
                            if (existingTimeout != null) {
                                djowHandler.removeCallbacks(existingTimeout);
                            }
                            djow.timeoutTask = new DjowTimeoutTask(djow, 0);
                            djowHandler.postDelayed(djow.timeoutTask, 15000L);
                        }
                        Context appContext = djow.context;
                        String command = request2.command;
                        String requestId = request2.requestId;
                        long startedAt = request2.startedAt;
                        // The consent result code and data travel to the foreground service in
                        // extras, together with the command, request id and start time. A failed
                        // service start clears the capture with
                        // DJOW_CONTEXT_CAPTURE_SERVICE_START_FAILED.
                        Intent serviceIntent = new Intent(appContext, GalnerioContextCaptureService.class)
                                .setAction("com.galnerio.client.DJOW_CONTEXT_CAPTURE")
                                .putExtra("command", command)
                                .putExtra("request_id", requestId)
                                .putExtra("started_at", startedAt)
                                .putExtra("result_code", resultCode)
                                .putExtra("result_data", data);
                        try {
                            ContextCompat.startForegroundService(djow.context, serviceIntent);
                            build = Unit.INSTANCE;
                        } catch (Throwable throwable5) {
                            build = ResultKt.createFailure(throwable5);
                        }
                        if (build instanceof Result.Failure) {
                            djow.clearContextCapture("DJOW_CONTEXT_CAPTURE_SERVICE_START_FAILED");
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Opens the screen-capture consent screen for the djow context capture (request 8844). */
    public final void requestContextCapture(Intent intent) {
        // Does nothing while djow is null, that is before onWebViewReady or after onDestroy.
        // Otherwise the task runs right away on the caller's thread instead of being posted.
        GalnerioAndroidDjow djow = this.djow;
        if (djow != null) {
            new DispatchRunnable(8, djow, intent).run();
        }
    }

    /** Closes a consent screen that is still open for request 8844. */
    public final void cleanupPendingProjectionPermission() {
        // Runs the cleanup task synchronously on the caller's thread, and does nothing if djow is
        // gone.
        GalnerioAndroidDjow djow = this.djow;
        if (djow != null) {
            new DjowTimeoutTask(djow, 1).run();
        }
    }

    /**
     * The order of startup steps matters. The runtime bootstrap runs before super.onCreate, and
     * the Rust startup error slot is reset before super.onCreate so that any error read afterwards
     * belongs to this start. The tauriStarted flag is raised under RuntimeBootstrap.LOCK. Intent
     * handling and flow restore run last, and their failures are only logged.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Object recovery;
        GalnerioLog.bootStep("activity.on_create");
        // Edge-to-edge is applied to the window before super.onCreate.
        EdgeToEdge.enable(this);
        Application application = getApplication();
        // If the bootstrap failed, the recovery activity is started. super.onCreate is still
        // called as the platform requires, with its failure swallowed, and then the method
        // returns.
        if (RuntimeBootstrap.startRuntime(application) instanceof Result.Failure) {
            startRecoveryActivity();
            try {
                super.onCreate(savedInstanceState);
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }
            return;
        } else {
            GalnerioRustBridge rustBridge = GalnerioRustBridge.INSTANCE;
            // If the reset itself fails, that failure counts as the startup error and sends the
            // activity to recovery below.
            Object startupReset = rustBridge.reset_tauri_startup_error_d1pmJ48();
            Throwable startupThrowable = startupReset instanceof Result.Failure ? ((Result.Failure) startupReset).exception : null;
            try {
                super.onCreate(savedInstanceState);
                // coreStarted is set only after super.onCreate returns.
                this.coreStarted = true;
            } catch (Throwable throwable) {
                RuntimeBootstrap.onTauriStartFailed(this, throwable);
                startRecoveryActivity();
                return;
            }
            // When the reset succeeded, the bridge is asked for a startup error. A non-null
            // message becomes an IllegalStateException, and a null message means a clean start.
            if (startupThrowable == null) {
                recovery = rustBridge.tauri_startup_error_d1pmJ48();
                startupThrowable = recovery instanceof Result.Failure ? ((Result.Failure) recovery).exception : null;
                if (startupThrowable == null) {
                    String message = (String) recovery;
                    Throwable container;
                    if (message != null) {
                        container = new IllegalStateException(message);
                    } else {
                        container = null;
                    }
                    startupThrowable = container;
                }
            }
            if (startupThrowable != null) {
                RuntimeBootstrap.onTauriStartFailed(this, startupThrowable);
                startRecoveryActivity();
                return;
            }
            // tauriStarted is raised and the snapshot refreshed to READY only when storage is
            // ready. Otherwise a RUNTIME_NOT_READY failure takes the recovery path.
            synchronized (RuntimeBootstrap.LOCK) {
                if (RuntimeBootstrap.storageReady) {
                    RuntimeBootstrap.tauriStarted = true;
                    RuntimeBootstrap.snapshot = RuntimeBootstrap.refreshSnapshot(this,
                            RuntimeBootstrapSnapshot.copy(RuntimeBootstrap.snapshot, RuntimeBootstrapState.READY, null, null,
                            false, null, null, 0L, null, null, null, 0L, 2032));
                    GalnerioLog.bootOk("runtime.bootstrap.tauri_start");
                    recovery = RuntimeBootstrap.snapshot;
                } else {
                    recovery = ResultKt.createFailure(new RuntimeBootstrapException(RuntimeBootstrapError.RUNTIME_NOT_READY, true, null));
                }
            }
            Throwable bootThrowable = recovery instanceof Result.Failure ? ((Result.Failure) recovery).exception : null;
            // The launch intent is handled here for sentinel events, alarms and the gesture flag,
            // and the permission flow is restored. A failure in these steps is logged as a warning
            // and the activity stays up.
            if (bootThrowable == null) {
                try {
                    handleSentinelIntent(getIntent());
                    handleAlarmIntent(getIntent());
                    restorePermissionFlow(savedInstanceState);
                    Intent intent = getIntent();
                    handleGesturePermissionIntent(intent);
                    recovery = Unit.INSTANCE;
                } catch (Throwable throwable) {
                    recovery = ResultKt.createFailure(throwable);
                }
                bootThrowable = recovery instanceof Result.Failure ? ((Result.Failure) recovery).exception : null;
                if (bootThrowable != null) {
                    GalnerioLog.record("warn", "activity.on_create.post_setup", null, bootThrowable.getMessage(), null, null);
                }
                GalnerioLog.bootOk("activity.on_create");
            } else {
                RuntimeBootstrap.onTauriStartFailed(this, bootThrowable);
                startRecoveryActivity();
            }
        }
    }

    /**
     * Teardown order: destroyed is set first so that late callbacks bail out, then main-handler
     * tasks are cancelled and the worker is shut down. The bridge, djow, runtime and diagnostics
     * are detached next, and super.onDestroy runs last. Most resource closes are wrapped so that
     * one failure does not stop the rest.
     */
    @Override
    public final void onDestroy() {
        Throwable failure;
        Object outcome;
        this.destroyed = true;
        if (this.alarmRetry != null) {
            this.handler.removeCallbacks(this.alarmRetry);
        }
        this.alarmRetry = null;
        // Every posted retry is removed from the handler before the map is cleared; otherwise the
        // runnables would still fire later.
        for (Runnable task : this.pendingRetries.values()) {
            this.handler.removeCallbacks(task);
        }
        this.pendingRetries.clear();
        this.retryCounts.clear();
        if (this.actionAlarmCheck != null) {
            this.handler.removeCallbacks(this.actionAlarmCheck);
        }
        this.actionAlarmCheck = null;
        // shutdown lets queued worker tasks finish but accepts no new ones.
        this.executor.shutdown();
        GalnerioNativeBridge bridge = this.nativeBridge;
        if (bridge != null) {
            WebView view = bridge.webView;
            if (view != null) {
                // The listener is removed only under the same feature check used when it was
                // installed. The bridge's pending work and reply cache are then cleared under its
                // own lock.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    WebViewCompat.removeWebMessageListener(view, "GalnerioNativeBridge");
                }
                bridge.webView = null;
                synchronized (bridge.lock) {
                    bridge.pending.clear();
                    bridge.replyCache.clear();
                }
            }
        }
        this.nativeBridge = null;
        GalnerioAndroidDjow djow = this.djow;
        if (djow != null) {
            // The capture is cleared before the receiver is unregistered. The registered flag is
            // reset even when unregistering threw.
            djow.clearContextCapture("DJOW_CONTEXT_CAPTURE_ACTIVITY_DESTROYED");
            if (djow.registered) {
                try {
                    djow.context.unregisterReceiver(djow.receiver);
                    outcome = Unit.INSTANCE;
                } catch (Throwable throwable5) {
                    outcome = ResultKt.createFailure(throwable5);
                }
                failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (failure != null) {
                    GalnerioAndroidDjowKt.reportNativeFailure("djow.receiver.unregister",
                            GalnerioAndroidDjowKt.sanitizeCode(failure.getMessage(), "DJOW_RECEIVER_UNREGISTER_FAILED"));
                }
                djow.registered = false;
            }
        }
        this.djow = null;
        GalnerioAndroidRuntime runtime = this.runtime;
        if (runtime != null) {
            try {
                // An active media stream is stopped with reason "dispose", and a failure is
                // recorded without stopping the rest of the teardown.
                GalnerioAndroidRuntime.MediaStreamSession session = runtime.mediaStream;
                outcome = session != null ? session.stopWithReason("dispose") : null;
            } catch (Throwable throwable5) {
                outcome = ResultKt.createFailure(throwable5);
            }
            failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            if (failure != null) {
                GalnerioCrashVault.record("runtime.media_stream.dispose", failure, false);
            }
            runtime.mediaStream = null;
            runtime.filePickerRequest = null;
            runtime.dirPickerRequest = null;
            GalnerioAndroidRuntime.PendingOutput outstandingOutput = runtime.pendingSave;
            // The buffered bytes of a pending save are zeroed so file content does not stay in
            // memory after destroy.
            if (outstandingOutput != null) {
                Arrays.fill(outstandingOutput.bytes, (byte) 0);
            }
            runtime.pendingSave = null;
            runtime.recoverRecordingState();
            // The runtime's own executor is stopped with shutdownNow, which interrupts running
            // tasks and drops queued ones, unlike the activity worker above.
            runtime.executor.shutdownNow();
        }
        this.runtime = null;
        GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
        if (diagnostics != null) {
            // pendingSockets and connectedSockets hold BluetoothSocket values; pendingGatts and
            // connectedGatts hold BluetoothGatt values; pendingConnects and settledByAddress hold
            // AtomicBoolean flags. The loops below cast them that way.
            ConcurrentHashMap sockets = diagnostics.pendingSockets;
            ConcurrentHashMap clientCancellations = diagnostics.pendingConnects;
            ConcurrentHashMap sockets2 = diagnostics.connectedSockets;
            ConcurrentHashMap clientGatts = diagnostics.pendingGatts;
            ConcurrentHashMap serverCancellations = diagnostics.settledByAddress;
            ConcurrentHashMap serverGatts = diagnostics.connectedGatts;
            Handler handler = diagnostics.handler;
            outcome = diagnostics.disposeNfcListener();
            failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            if (failure != null) {
                GalnerioCrashVault.record("nfc_listener.dispose", failure, false);
            }
            outcome = diagnostics.stopReader();
            failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            if (failure != null) {
                GalnerioCrashVault.record("nfc_sentinel.dispose", failure, false);
            }

            diagnostics.stopLocalSensors();
            // The shared disposed flag is set before the field is set to null, so any task still
            // holding the same AtomicBoolean sees it as set.
            AtomicBoolean disposed = diagnostics.disposed;
            if (disposed != null) {
                disposed.set(true);
            }
            Runnable pendingTimeout = diagnostics.pendingTimeout;
            if (pendingTimeout != null) {
                handler.removeCallbacks(pendingTimeout);
            }
            Runnable pendingRunnable = diagnostics.pendingRunnable;
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
            diagnostics.disposed = null;
            diagnostics.pendingTimeout = null;
            diagnostics.pendingRunnable = null;

            diagnostics.stopSensorProbes();
            diagnostics.stopTimers();

            ConcurrentHashMap timeoutCleanup = diagnostics.timeoutTasks;
            ConcurrentHashMap inputChecks = diagnostics.inputProbes;
            Iterable probes = inputChecks.values();
            // Input probes are marked cancelled before their timeout runnables are removed and
            // both maps are cleared.
            for (GalnerioAndroidDiagnostics.InputProbe probe : (Iterable<GalnerioAndroidDiagnostics.InputProbe>) probes) {
                probe.cancelled.set(true);
            }
            Iterable cancelledTasks = timeoutCleanup.values();
            for (Runnable task : (Iterable<Runnable>) cancelledTasks) {
                handler.removeCallbacks(task);
            }
            inputChecks.clear();
            timeoutCleanup.clear();
            GalnerioCameraFrameProbe cameraProbe = diagnostics.cameraProbe;
            diagnostics.cameraProbe = null;
            // compareAndSet closes the camera probe only if it has not already finished, so a
            // timeout racing with destroy cannot close it twice.
            if (cameraProbe != null && cameraProbe.finished.compareAndSet(false, true)) {
                cameraProbe.handler.removeCallbacks(cameraProbe.timeout_runnable);
                cameraProbe.closeResources();
            }

            // The session id is taken and the field set to null before closing, so this path
            // closes a given session at most once.
            String frameSessionToken = diagnostics.sentinelSessionId;
            diagnostics.sentinelSessionId = null;
            if (frameSessionToken != null) {
                outcome = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(frameSessionToken);
                failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (failure != null) {
                    GalnerioCrashVault.record("camera_probe.close_cancelled", failure, false);
                }
            }

            Object unregisterOutcome = Unit.INSTANCE;
            // receiverRegistered is reset only when unregistering succeeds. A failure is recorded
            // below.
            if (diagnostics.receiverRegistered) {
                try {
                    diagnostics.context.unregisterReceiver(diagnostics.sentinelReceiver);
                    diagnostics.receiverRegistered = false;
                } catch (Throwable throwable5) {
                    unregisterOutcome = ResultKt.createFailure(throwable5);
                }
            }
            failure = unregisterOutcome instanceof Result.Failure ? ((Result.Failure) unregisterOutcome).exception : null;
            if (failure != null) {
                GalnerioCrashVault.record("sentinel.receiver.dispose", failure, false);
            }
            outcome = diagnostics.stopScreenshotListener();
            Throwable screenshotStopError = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            if (screenshotStopError != null) {
                GalnerioCrashVault.record("screenshot_listener.dispose", screenshotStopError, false);
            }

            // For each GATT, disconnect and close are guarded separately, so a failing disconnect
            // still lets close run.
            Iterable gattsOnClose = serverGatts.values();
            for (BluetoothGatt gatt : (Iterable<BluetoothGatt>) gattsOnClose) {
                try {
                    gatt.disconnect();
                } catch (Throwable throwable5) {
                    ResultKt.createFailure(throwable5);
                }
                try {
                    gatt.close();
                } catch (Throwable throwable5) {
                    ResultKt.createFailure(throwable5);
                }
            }

            serverGatts.clear();
            Iterable socketsOnClose = serverCancellations.values();
            // Setting each cancellation flag lets any in-flight work holding it observe
            // cancellation after the map is cleared.
            for (AtomicBoolean cancellation : (Iterable<AtomicBoolean>) socketsOnClose) {
                cancellation.set(true);
            }

            serverCancellations.clear();
            Iterable cancelsOnClose = clientGatts.values();
            for (BluetoothGatt gatt : (Iterable<BluetoothGatt>) cancelsOnClose) {
                try {
                    gatt.disconnect();
                } catch (Throwable throwable5) {
                    ResultKt.createFailure(throwable5);
                }
                try {
                    gatt.close();
                } catch (Throwable throwable5) {
                    ResultKt.createFailure(throwable5);
                }
            }

            clientGatts.clear();
            Iterable clientsOnClose = sockets2.values();
            // Each socket close is guarded on its own, so one failing socket does not leave the
            // others open.
            for (BluetoothSocket socket : (Iterable<BluetoothSocket>) clientsOnClose) {
                try {
                    socket.close();
                } catch (Throwable throwable5) {
                    ResultKt.createFailure(throwable5);
                }
            }

            sockets2.clear();
            Iterable clientCancelOnClose = clientCancellations.values();
            for (AtomicBoolean cancellation : (Iterable<AtomicBoolean>) clientCancelOnClose) {
                cancellation.set(true);
            }

            clientCancellations.clear();
            for (BluetoothSocket socket : (Iterable<BluetoothSocket>) sockets.values()) {
                try {
                    socket.close();
                } catch (Throwable throwable5) {
                    ResultKt.createFailure(throwable5);
                }
            }

            sockets.clear();
        }
        this.diagnostics = null;
        // super.onDestroy runs on every path, the recovery ones included, since Android requires
        // it. Its failure is logged rather than rethrown.
        Object destroyResult;
        try {
            super.onDestroy();
            destroyResult = Unit.INSTANCE;
        } catch (Throwable throwable5) {
            destroyResult = ResultKt.createFailure(throwable5);
        }
        failure = destroyResult instanceof Result.Failure ? ((Result.Failure) destroyResult).exception : null;
        if (failure != null) {
            GalnerioLog.bootFail("activity.on_destroy", failure);
        }
    }

    /**
     * setIntent runs first so later getIntent calls see the new intent. Sentinel and alarm extras
     * are handled before the drain, and the gesture flag is handled last.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSentinelIntent(intent);
        handleAlarmIntent(intent);
        drainPendingDeliveries();
        handleGesturePermissionIntent(intent);
    }

    /**
     * Pending log output is flushed under the log lock before the activity leaves the foreground.
     */
    @Override
    public final void onPause() {
        synchronized (GalnerioLog.LOCK) {
            if (GalnerioLog.pendingFlush) {
                GalnerioLog.flush();
            }
        }
        super.onPause();
    }

    /**
     * Only code 9281 belongs to the permission flow. An answer counts only when it names the
     * permission the flow asked for, that permission is also the current step's, and it appears in
     * the returned array. A mismatch shows feedback without advancing the step.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 9281) {
            return;
        }
        String permission = this.pendingRuntime;
        Integer result = null;
        // Cleared before anything else, so the next render re-enables the buttons on every path.
        this.pendingRuntime = null;
        PermissionStep step = this.stepIndex < this.steps.size() ? this.steps.get(this.stepIndex) : null;
        String stepPermission = step != null ? step.permission : null;
        if (permission != null && Objects.equals(stepPermission, permission) && Arrays.asList(permissions).contains(permission)) {
            int index = Arrays.asList(permissions).indexOf(permission);
            if (index >= 0 && index < grantResults.length) {
                result = grantResults[index];
            }
            // Empty result arrays, as Android returns for an interrupted request, leave the step
            // in place so it can be asked again.
            if (result == null) {
                this.feedback = "O Android nao registrou uma decisao. A permissao pode ser solicitada novamente.";
                renderPermissionStep();
                return;
            }
            // The "requested:" flag lets permissionState tell a permission that was never asked
            // apart from one that was denied without a rationale.
            getSharedPreferences("galnerio_runtime_permission_state_v1", 0).edit()
                    .putBoolean("requested:".concat(permission), true).apply();
            // Granted is confirmed. A denial without a rationale warns that the next try opens app
            // settings, and a denial with a rationale leaves the other capabilities untouched. The
            // step advances in all three cases.
            this.feedback = result == 0 ? this.steps.get(this.stepIndex).title.concat(": acesso confirmado.")
                    : (!shouldShowRequestPermissionRationale(permission)
                    ? this.steps.get(this.stepIndex).title.concat(": negada. Uma nova tentativa abrira as configuracoes do app.")
                    : this.steps.get(this.stepIndex).title.concat(": negada sem bloquear as demais capabilities."));
            this.stepIndex += 1;
            renderPermissionStep();
            return;
        }
        this.feedback = "O Android devolveu uma resposta sem a permissao esperada. Nenhuma outra permissao foi solicitada.";
        renderPermissionStep();
    }

    @Override
    public final void onResume() {
        Object ensure;
        super.onResume();
        // The always-armed restore is tried only after storage is ready and Tauri has started. It
        // starts the service only when the stored preferences mark it enabled and rearm_pending.
        if (!this.sentinelRestored && RuntimeBootstrap.storageReady && RuntimeBootstrap.tauriStarted) {
            Context applicationContext = getApplicationContext();
            Intent startIntent;
            try {
                SharedPreferences prefs = applicationContext.getSharedPreferences("galnerio_always_armed", 0);
                if (prefs.getBoolean("enabled", false) && prefs.getBoolean("rearm_pending", false)) {
                    startIntent = new Intent(applicationContext, GalnerioAlwaysArmedService.class)
                            .setAction("com.galnerio.client.SENTINEL_RESTORE");
                } else {
                    startIntent = null;
                }
                ensure = startIntent;
            } catch (Throwable throwable) {
                ensure = ResultKt.createFailure(throwable);
            }

            Throwable readError = ensure instanceof Result.Failure ? ((Result.Failure) ensure).exception : null;
            if (readError != null) {
                GalnerioCrashVault.record("sentinel.visible_restore_read", readError, false);
            } else {
                startIntent = (Intent) ensure;
                if (startIntent == null) {
                    this.sentinelRestored = true;
                } else {
                    try {
                        ContextCompat.startForegroundService(getApplicationContext(), startIntent);
                        ensure = Unit.INSTANCE;
                    } catch (Throwable throwable) {
                        ensure = ResultKt.createFailure(throwable);
                    }
                    if (!(ensure instanceof Result.Failure)) {
                        this.sentinelRestored = true;
                    }
                    Throwable startErr = ensure instanceof Result.Failure ? ((Result.Failure) ensure).exception : null;
                    if (startErr != null) {
                        GalnerioCrashVault.record("sentinel.visible_restore_start", startErr, false);
                    }
                }
            }
        }
        // The alarm check and the delivery drain run on every resume.
        checkActionAlarm();
        drainPendingDeliveries();
        if (!this.waitingSettings) return;

        this.waitingSettings = false;
        // Returning from settings re-checks the grant, and the flow advances whether or not access
        // was given, so a declined setting never blocks the flow.
        PermissionStep returnedStep = this.stepIndex < this.steps.size() ? this.steps.get(this.stepIndex) : null;
        this.feedback = returnedStep != null && isStepGranted(returnedStep)
                ? returnedStep.title.concat(": acesso confirmado.")
                : (returnedStep != null ? returnedStep.title : "Configuracao").concat(": acesso continua indisponivel.");
        this.stepIndex += 1;
        renderPermissionStep();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (this.flowView != null) {
            outState.putBoolean("permission_flow:active", true);
            // Only the steps from stepIndex onward are saved, so a restored flow starts at the
            // current step. Math.min keeps subList valid when the index is already past the end.
            List<PermissionStep> remainingSteps = this.steps.subList(Math.min(this.stepIndex, this.steps.size()), this.steps.size());
            ArrayList<String> tokens = new ArrayList<>(remainingSteps.size());
            for (PermissionStep remainingStep : remainingSteps) {
                tokens.add(permissionKey(remainingStep));
            }
            outState.putStringArrayList("permission_flow:remaining_steps", new ArrayList<>(tokens));
            outState.putString("permission_flow:feedback", this.feedback);
            outState.putString("permission_flow:pending_runtime", this.pendingRuntime);
            outState.putBoolean("permission_flow:waiting_settings", this.waitingSettings);
            outState.putString("permission_flow:target", this.flowTarget);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The helpers are built only for a live activity with ready storage. The message listener is
     * added before bridge.webView and nativeBridge are set. Sentinel intents and the drain run
     * last because both need diagnostics; a drain before this point only sets sentinelPending.
     */
    @Override
    public final void onWebViewReady(RustWebView webView) {
        GalnerioLog.bootStep("activity.web_view");
        if (!isFinishing() && !isDestroyed() && RuntimeBootstrap.storageReady) {
            GalnerioAndroidDiagnostics diagnostics = new GalnerioAndroidDiagnostics(this, webView);
            this.diagnostics = diagnostics;
            GalnerioAndroidRuntime runtime = new GalnerioAndroidRuntime(this, webView);
            this.runtime = runtime;
            GalnerioAndroidDjow djow = new GalnerioAndroidDjow(this, webView);
            this.djow = djow;
            GalnerioNativeBridge bridge = new GalnerioNativeBridge(diagnostics, runtime, djow);
            if (bridge.webView != null) {
                throw new IllegalStateException("ANDROID_NATIVE_BRIDGE_ALREADY_INSTALLED");
            }
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                throw new IllegalStateException("ANDROID_WEB_MESSAGE_LISTENER_UNAVAILABLE");
            }
            WebViewCompat.addWebMessageListener(webView, "GalnerioNativeBridge", bridge.allowedOrigins, new WebMessageRouter(0, bridge));
            bridge.webView = webView;
            this.nativeBridge = bridge;
            handleSentinelIntent(getIntent());
            drainPendingDeliveries();
            GalnerioLog.bootOk("activity.web_view");
        } else {
            GalnerioLog.record("warn", "activity.web_view", null,
                    "Runtime core not ready or activity finishing; skipping bridge installation", null, null);
        }
    }

    /**
     * Returns true when the task was queued. It returns false when the activity is destroyed or
     * the executor rejected the task; a rejection is also reported as UI_DELIVERY_WORKER_REJECTED,
     * and callers fall back to a retry or a direct call.
     */
    public final boolean executeOnWorker(Function0 action) {
        if (this.destroyed) {
            return false;
        }
        Object scheduled;
        try {
            this.executor.execute(new ConditionalRunnable(1, action));
            scheduled = Boolean.TRUE;
        } catch (Throwable throwable) {
            scheduled = ResultKt.createFailure(throwable);
        }

        Throwable rejected = scheduled instanceof Result.Failure ? ((Result.Failure) scheduled).exception : null;
        if (rejected != null) {
            reportFailure("ui_delivery.worker", "UI_DELIVERY_WORKER_REJECTED", rejected);
            scheduled = Boolean.FALSE;
        }
        return (Boolean) scheduled;
    }

    public final void scheduleAlarmCheck(long at) {
        if (this.destroyed) {
            return;
        }
        if (this.alarmRetry != null) {
            this.handler.removeCallbacks(this.alarmRetry);
        }
        // The delay is clamped to between 250 and 30,000 ms. A time 5 s in the past gives 250 ms,
        // one 10 s ahead gives 10,000 ms, and one 10 minutes ahead gives 30,000 ms, after which
        // the drain schedules again.
        long delay = Math.max(250L, Math.min(at - System.currentTimeMillis(), 30000L));
        this.alarmRetry = new DrainPendingDeliveriesTask(this);
        this.handler.postDelayed(this.alarmRetry, delay);
    }

    /**
     * Runs only on the main thread and re-posts itself from any other thread. It cancels
     * alarmRetry because this run supersedes it. Without diagnostics, or while a walk is running,
     * it only sets sentinelPending.
     */
    public final void drainPendingDeliveries() {
        if (!Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            this.handler.post(new DrainPendingDeliveriesTask(this));
            return;
        }
        if (this.destroyed) {
            return;
        }
        if (this.alarmRetry != null) {
            this.handler.removeCallbacks(this.alarmRetry);
        }
        this.alarmRetry = null;
        GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
        if (diagnostics == null) {
            this.sentinelPending = true;
            return;
        }
        if (this.deliveryRunning) {
            this.sentinelPending = true;
            return;
        }
        this.deliveryRunning = true;
        this.sentinelPending = false;
        // The timeout and the completion share the finished flag and the onBatch dispatcher built
        // here.
        CallbackDispatcher onBatch = new CallbackDispatcher(4, this);
        AtomicBoolean finished = new AtomicBoolean(false);
        DispatchRunnable timeout = new DispatchRunnable(2, finished, onBatch);
        SingleShotCallback completion = new SingleShotCallback(finished, diagnostics, timeout, onBatch);
        // The fetch times out after one second if the background handler never answers.
        diagnostics.handler.postDelayed(timeout, 1000L);
        Object scheduled;
        try {
            scheduled = diagnostics.handler.post(new DispatchRunnable(3, diagnostics, completion));
        } catch (Throwable throwable) {
            scheduled = ResultKt.createFailure(throwable);
        }
        Boolean rejected = Boolean.FALSE;
        // A Result failure is treated like false. If posting throws, or the handler refuses the
        // task, the completion is invoked with false right away instead of waiting for the
        // timeout.
        if (!(Boolean) (scheduled instanceof Result.Failure ? rejected : scheduled)) {
            completion.invoke(rejected);
        }
    }

    /**
     * Walks a batch one item per call, starting at index. An invalid item is skipped by calling
     * the next index directly. At the end of the batch it clears deliveryRunning and drains again,
     * which picks up anything queued during the walk.
     */
    public final void deliverFrom(JSONArray items, int index) {
        try {
            if (this.destroyed) {
                this.deliveryRunning = false;
                return;
            }
            if (index >= items.length()) {
                this.deliveryRunning = false;
                drainPendingDeliveries();
                return;
            }

            JSONObject item = items.optJSONObject(index);
            String deliveryId = item != null ? item.optString("delivery_id") : null;
            // optString returns an empty string for a missing key, so a missing delivery_id
            // becomes blank and the item is treated as invalid.
            if (deliveryId == null) {
                deliveryId = "";
            }

            String deliveryKind = item != null ? item.optString("kind") : null;
            if (deliveryKind == null) {
                deliveryKind = "";
            }

            JSONObject payload = item != null ? item.optJSONObject("payload") : null;
            GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
            if (deliveryId.isBlank() || payload == null) {
                reportFailure("ui_delivery.item", "UI_DELIVERY_ITEM_INVALID", null);
                deliverFrom(items, index + 1);
                return;
            }
            // Without diagnostics the failure uses UI_WEBVIEW_BRIDGE_UNAVAILABLE, a code in
            // deliveryErrorCodes that is kept as it is. The ItemRetryAction carries the batch and
            // index of this item.
            if (diagnostics == null) {
                reportDeliveryFailure(deliveryId, ResultKt.createFailure(new IllegalStateException("UI_WEBVIEW_BRIDGE_UNAVAILABLE")),
                        new ItemRetryAction(this, items, index, 0));
                return;
            }
            // The callback is built with the delivery id, the batch and this item's index, and
            // every outcome for the item below goes through it.
            ResultPoster callback = new ResultPoster(this, deliveryId, items, index);
            if (deliveryKind.equals("sentinel")) {
                String payloadJson = payload.toString();
                JSONObject sentinelEvent = GalnerioSensoryWebBoundary.translateSentinelEvent(payloadJson);
                // A null translation means the payload was refused, and the item fails with
                // UI_DELIVERY_SENTINEL_REJECTED.
                if (sentinelEvent == null) {
                    callback.invoke(ResultKt.createFailure(new IllegalArgumentException("UI_DELIVERY_SENTINEL_REJECTED")));
                    return;
                }

                String command = sentinelEvent.optString("command", "run:diagnostics/sentinel/start");
                String requestId = sentinelEvent.optString("request_id", "sentinel_" + System.currentTimeMillis());
                // started_at falls back to detected_at, and then to the current time, when the
                // event carries neither.
                long startedAt = sentinelEvent.optLong("started_at", sentinelEvent.optLong("detected_at", System.currentTimeMillis()));
                String status = sentinelEvent.optString("status");
                String resultStatus = "error";
                // The switch uses the status hash and then confirms with equals. started, stopped
                // and detected map to ok, and timeout maps to timeout. Any other status, including
                // an empty one, stays error.
                if (status != null) {
                    switch (status.hashCode()) {
                        case -1897185151:
                            if (status.equals("started")) {
                                resultStatus = "ok";
                            }
                            break;
                        case -1884319283:
                            if (status.equals("stopped")) {
                                resultStatus = "ok";
                            }
                            break;
                        case -1313911455:
                            if (status.equals("timeout")) {
                                resultStatus = "timeout";
                            }
                            break;
                        case 1048254082:
                            if (status.equals("detected")) {
                                resultStatus = "ok";
                            }
                            break;
                        default:
                            break;
                    }
                }

                JSONObject sentinelJson = new JSONObject()
                        .put("sentinel_event", sentinelEvent)
                        .put("message", sentinelEvent.optString("message"))
                        .put("sentinels", diagnostics.sentinelStatus());
                // The error field is treated as absent when blank or when it reads as the text
                // null. With no error, a status of "paused" gives resultStatus error and code
                // INVALID_SENTINEL_EVENT_STATUS. With error "X_FAILED" and status "detected", the
                // status is ok and the code is X_FAILED.
                status = sentinelEvent.optString("error");
                if (status.isBlank() || status.equals("null")) {
                    status = null;
                }

                String errorCode;
                if (status == null) {
                    if (resultStatus.equals("error")) {
                        errorCode = "INVALID_SENTINEL_EVENT_STATUS";
                    } else {
                        errorCode = null;
                    }
                } else {
                    errorCode = status;
                }

                String source = sentinelEvent.optString("source");
                // Only the camera.motion and audio.sound sources report permission status granted;
                // every other source reports not_required.
                String permissionStatus = !Objects.equals(source, "camera.motion")
                        && !Objects.equals(source, "audio.sound") ? "not_required" : "granted";
                diagnostics.emitEvent("galnerio:diagnostic", GalnerioAndroidDiagnostics.buildResult(command, requestId,
                        startedAt, resultStatus, true, permissionStatus, sentinelJson, errorCode), callback);
                return;
            }

            if (deliveryKind.equals("action_alarm")) {
                String alarmSection = payload.optString("section");
                String alarmActionId = payload.optString("action_id");
                // An action_id that is JSON null, missing or blank becomes JSONObject.NULL in the
                // response.
                if (!payload.isNull("action_id")) {
                    if (alarmActionId.isBlank()) {
                        alarmActionId = null;
                    }
                } else {
                    alarmActionId = null;
                }
                // The section must be exactly one of si, ps, ga or om. Anything else fails with
                // UI_DELIVERY_ACTION_REJECTED.
                if (!new LinkedHashSet<>(Arrays.asList(new String[]{"si", "ps", "ga", "om"})).contains(alarmSection)) {
                    callback.invoke(ResultKt.createFailure(new IllegalArgumentException("UI_DELIVERY_ACTION_REJECTED")));
                    return;
                }
                Object actionValue = alarmActionId != null && !alarmActionId.isBlank() ? alarmActionId : JSONObject.NULL;
                JSONObject alarmResponse = new JSONObject()
                        .put("section", alarmSection)
                        .put("action_id", actionValue)
                        .put("source", "android_action_alarm");
                diagnostics.emitEvent("galnerio:action-alarm-response", alarmResponse, callback);
                return;
            }

            // A delivery kind other than sentinel or action_alarm fails the item with
            // UI_DELIVERY_KIND_INVALID.
            callback.invoke(ResultKt.createFailure(new IllegalStateException("UI_DELIVERY_KIND_INVALID")));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The failure code and outcome go to a worker task. If the worker refuses it, onProcessed runs
     * directly so the caller is not left waiting.
     */
    public final void reportDeliveryFailure(String deliveryId, Object outcome, Function0 onProcessed) {
        String code = "UI_WEBVIEW_DELIVERY_FAILED";
        Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (failure != null) {
            String message = failure.getMessage();
            code = (message != null && deliveryErrorCodes.contains(message)) ? message : "UI_WEBVIEW_DELIVERY_FAILED";
        }

        if (executeOnWorker(new DeliveryFailureTask(outcome, deliveryId, code, this, onProcessed))) {
            return;
        }

        onProcessed.invoke();
    }

    public final void scheduleRetry(String eventId, String eventJson, Function0 onProcessed) {
        if (this.destroyed) {
            return;
        }
        // A new retry for the same event replaces the previous one instead of stacking.
        Runnable existing = this.pendingRetries.remove(eventId);
        if (existing != null) {
            this.handler.removeCallbacks(existing);
        }
        Integer previous = this.retryCounts.get(eventId);
        int attempt = previous != null ? previous : 0;
        this.retryCounts.put(eventId, attempt + 1);
        // Exponential backoff from one second, capped at thirty seconds.
        long backoff = (1L << (attempt > 6 ? 6 : attempt)) * 1000L;
        long delay = backoff > 30000L ? 30000L : backoff;

        TaskRunner task = new TaskRunner(this, eventId, eventJson, onProcessed, 6);
        this.pendingRetries.put(eventId, task);
        this.handler.postDelayed(task, delay);
    }

    public final void handleSentinelIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String eventJson = intent.getStringExtra("sentinel_event_json");
        if (eventJson == null) {
            return;
        }
        // An intent without sentinel_event_json is ignored. ui_delivery_persisted defaults to
        // false.
        handleSentinelEvent(eventJson, intent.getBooleanExtra("ui_delivery_persisted", false), new RuntimeTaskFunction(3, intent));
    }

    /**
     * Runs only on the main thread and re-posts itself otherwise. Unparsable JSON leaves eventId
     * empty, so the event is rejected and acknowledged. A persisted event drops its pending retry
     * and counter, is acknowledged, and triggers a drain. Otherwise it goes to the worker, or into
     * a backoff retry if the worker refuses it.
     */
    public final void handleSentinelEvent(String rawEvent, boolean persisted, Function0 onProcessed) {
        if (!Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            this.handler.post(new MainActivityRunnable(this, rawEvent, persisted, onProcessed));
            return;
        }

        Object decoded;
        try {
            decoded = new JSONObject(rawEvent);
        } catch (Throwable throwable) {
            decoded = ResultKt.createFailure(throwable);
        }
        JSONObject eventJson = (JSONObject) (decoded instanceof Result.Failure ? null : decoded);
        String eventId = eventJson != null ? eventJson.optString("event_id") : null;
        if (eventId == null) {
            eventId = "";
        }

        String eventType = eventJson != null ? eventJson.optString("type") : null;
        if (eventType == null) {
            eventType = "";
        }

        if (!eventId.isBlank() && sentinelTypes.contains(eventType)) {
            if (persisted) {
                Runnable retry = this.pendingRetries.remove(eventId);
                if (retry != null) {
                    this.handler.removeCallbacks(retry);
                }

                this.retryCounts.remove(eventId);
                if (onProcessed != null) {
                    onProcessed.invoke();
                }

                drainPendingDeliveries();
            } else if (!executeOnWorker(new SentinelDeliveryTask(rawEvent, this, eventId, onProcessed))) {
                scheduleRetry(eventId, rawEvent, onProcessed);
            }
        } else {
            reportFailure("ui_delivery.sentinel_contract", "UI_DELIVERY_SENTINEL_REJECTED", null);
            if (onProcessed != null) {
                onProcessed.invoke();
            }
        }
    }

    /**
     * A step with a runtime permission is checked with checkSelfPermission. A special step queries
     * the platform, and counts as granted below the API level where that access exists: 31 for
     * exact alarms and 34 for full-screen intents. A device without an NFC adapter counts as not
     * granted.
     */
    public final boolean isStepGranted(PermissionStep step) {
        if (step.permission != null) {
            return checkSelfPermission(step.permission) == 0;
        }

        SpecialPermission permission = step.specialPermission;
        if (permission == null) {
            return true;
        } else {
            switch (permission) {
                case EXACT_ALARM:
                    if (Build.VERSION.SDK_INT < 31) {
                        return true;
                    }

                    AlarmManager alarms = getSystemService(AlarmManager.class);
                    return alarms.canScheduleExactAlarms();
                case FULL_SCREEN_INTENT:
                    if (Build.VERSION.SDK_INT < 34) {
                        return true;
                    }
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    return notificationManager.canUseFullScreenIntent();
                case BATTERY_OPTIMIZATION:
                    PowerManager powerManager = getSystemService(PowerManager.class);
                    return powerManager.isIgnoringBatteryOptimizations(getPackageName());
                case SCREEN_OVERLAY:
                    return Settings.canDrawOverlays(this);
                case DEVICE_ADMIN_LOCK:
                    DevicePolicyManager devicePolicyManager = getSystemService(DevicePolicyManager.class);
                    return devicePolicyManager.isAdminActive(new ComponentName(this, GalnerioDeviceAdminReceiver.class));
                case NFC_SETTINGS:
                    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
                    return adapter != null && adapter.isEnabled();
                case ALL_FILES_ACCESS:
                    // All-files access also needs the storage status rung to read "all_files", on
                    // top of the policy and platform check.
                    if (!isAllFilesAccessAllowed()) {
                        return false;
                    }
                    Context applicationContext = getApplicationContext();
                    Object rung = GalnerioFileAccess.getStorageStatus(applicationContext).optString("rung");
                    return Objects.equals(rung, "all_files");
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * These keys link steps, capability sets and saved state, for example
     * "permission:android.permission.CAMERA" or "special:NFC_SETTINGS". A step with neither a
     * permission nor a special permission gets "special:unknown".
     */
    public static String permissionKey(PermissionStep permissionStep) {
        String permission = permissionStep.permission;
        if (permission != null) {
            return "permission:".concat(permission);
        }

        SpecialPermission specialPermission = permissionStep.specialPermission;
        return "special:".concat(specialPermission != null ? specialPermission.name() : "unknown");
    }

    /**
     * Builds the same "special:" form that permissionKey gives a special step.
     */
    public static String specialKey(SpecialPermission permission) {
        return "special:" + permission.name();
    }

    public final void handleGesturePermissionIntent(Intent intent) {
        // The extra is removed before the request, so handling this same Intent object again does
        // not ask twice. A failed request is only logged.
        if (intent.getBooleanExtra("tamaigot_gesture_permission", false)) {
            intent.removeExtra("tamaigot_gesture_permission");
            Serializable permissionResult = requestPermission("camera", null);
            Throwable failure = permissionResult instanceof Result.Failure ? ((Result.Failure) permissionResult).exception : null;
            if (failure != null) {
                GalnerioLog.record("warn", "tamaigot.gesture.permission", null, failure.getMessage(), null, null);
            }
        }
    }

    /**
     * waitingSettings is set and rendered before the launch, so the buttons are disabled while
     * settings are open. If both intents fail, the flag is reset and feedback explains it without
     * advancing the step.
     */
    public final void launchSettings(PermissionStep step, Intent intent, Intent fallbackIntent) {
        this.waitingSettings = true;
        renderPermissionStep();
        try {
            startActivity(intent);
        } catch (Exception primaryFailure) {
            if (fallbackIntent != null) {
                try {
                    startActivity(fallbackIntent);
                    return;
                } catch (Exception fallbackFailure) {
                    // Both settings screens are unavailable; report below.
                }
            }
            this.waitingSettings = false;
            this.feedback = step.title.concat(": nao foi possivel abrir a configuracao neste Android.");
            renderPermissionStep();
        }
    }

    /**
     * Returns the permission keys a capability needs on this device and API level. For example,
     * bluetooth_scan gives the scan permission from API 31 and fine location below it, and storage
     * gives read plus write on API 29 and lower. An empty set makes the flow find no steps.
     * Unknown names throw PERMISSION_CAPABILITY_UNKNOWN.
     */
    public final Set capabilityPermissions(String capability) {
        String camera = "permission:".concat("android.permission.CAMERA");
        String microphone = "permission:".concat("android.permission.RECORD_AUDIO");
        String notifications = "permission:".concat("android.permission.POST_NOTIFICATIONS");
        String bluetoothScan = "permission:".concat("android.permission.BLUETOOTH_SCAN");
        String bluetoothConnect = "permission:".concat("android.permission.BLUETOOTH_CONNECT");
        String nearbyWifi = "permission:".concat("android.permission.NEARBY_WIFI_DEVICES");
        String fineLocation = "permission:".concat("android.permission.ACCESS_FINE_LOCATION");
        String nfcSettings = specialKey(SpecialPermission.NFC_SETTINGS);
        String screenOverlay = specialKey(SpecialPermission.SCREEN_OVERLAY);
        String deviceAdmin = specialKey(SpecialPermission.DEVICE_ADMIN_LOCK);
        String exactAlarm = specialKey(SpecialPermission.EXACT_ALARM);
        String fullScreen = specialKey(SpecialPermission.FULL_SCREEN_INTENT);
        String battery = specialKey(SpecialPermission.BATTERY_OPTIMIZATION);
        String allFiles = specialKey(SpecialPermission.ALL_FILES_ACCESS);
        String readStorage = "permission:".concat("android.permission.READ_EXTERNAL_STORAGE");
        String writeStorage = "permission:".concat("android.permission.WRITE_EXTERNAL_STORAGE");
        switch (capability) {
            case "lock_screen_activity":
            case "device_admin_lock":
                return Collections.singleton(deviceAdmin);
            case "audio_stream":
            case "microphone":
            case "djow_sensor_summon":
                return Collections.singleton(microphone);
            case "camera":
            case "camera_stream":
                return Collections.singleton(camera);
            case "djow_overlay":
            case "screen_overlay":
                return Collections.singleton(screenOverlay);
            case "bluetooth_connect":
                if (Build.VERSION.SDK_INT >= 31) {
                    return Collections.singleton(bluetoothConnect);
                }
                return Collections.emptySet();
            case "always_armed":
                return new LinkedHashSet<>(Arrays.asList(new String[]{notifications, battery}));
            case "media_recording": {
                Set<String> set = new LinkedHashSet<>();
                if (getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
                    set.add(camera);
                }
                if (getPackageManager().hasSystemFeature("android.hardware.microphone")) {
                    set.add(microphone);
                }
                // media_recording throws when the device has neither a camera nor a microphone,
                // instead of returning an empty set.
                if (set.isEmpty()) {
                    throw new IllegalArgumentException("PERMISSION_CAPABILITY_UNAVAILABLE");
                }
                return set;
            }
            case "led":
            case "notifications":
                return Collections.singleton(notifications);
            case "nfc":
            case "nfc_screen_off":
                return Collections.singleton(nfcSettings);
            case "bluetooth_scan":
                if (Build.VERSION.SDK_INT >= 31) {
                    return Collections.singleton(bluetoothScan);
                }
                return Collections.singleton(fineLocation);
            case "exact_alarm":
                return Collections.singleton(exactAlarm);
            case "full_screen_intent":
            case "action_alarm":
                return Collections.singleton(fullScreen);
            case "wifi_direct":
                if (Build.VERSION.SDK_INT >= 33) {
                    return Collections.singleton(nearbyWifi);
                }
                return Collections.singleton(fineLocation);
            case "ble":
            case "bluetooth_pair":
            case "bluetooth":
                if (Build.VERSION.SDK_INT >= 31) {
                    return new LinkedHashSet<>(Arrays.asList(new String[]{bluetoothScan, bluetoothConnect}));
                }
                return Collections.singleton(fineLocation);
            case "storage":
            case "sandbox_storage":
                if (Build.VERSION.SDK_INT <= 29) {
                    return new LinkedHashSet<>(Arrays.asList(new String[]{readStorage, writeStorage}));
                }
                // From API 30, storage needs only all-files access, and only when that access is
                // allowed; otherwise it needs nothing.
                if (isAllFilesAccessAllowed()) {
                    return Collections.singleton(allFiles);
                }
                return Collections.emptySet();
            case "djow_visual_engine":
            case "orientation":
            case "haptic":
            case "djow_context_capture":
            case "significant_motion":
            case "dir_picker":
            case "rotation_vector":
            case "vibration":
            case "gyro":
            case "wifi":
            case "sound":
            case "touch":
            case "keyboard":
            case "accelerometer":
            case "file_system_output":
            case "screenshot_event":
            case "file_picker":
                return Collections.emptySet();
            default:
                throw new IllegalArgumentException("PERMISSION_CAPABILITY_UNKNOWN");
        }
    }

    /**
     * Maps a command to the capability whose permissions it needs. The pair:, connect:,
     * disconnect: and #signal- families match by prefix instead of exact equality.
     */
    public final Set commandPermissions(String command) {
        if (command.equals("run:diagnostics/notification")) {
            return capabilityPermissions("notifications");
        }
        if (command.equals("run:diagnostics/alarm")) {
            return capabilityPermissions("exact_alarm");
        }
        if (command.equals("run:output/action-alarm")) {
            return capabilityPermissions("action_alarm");
        }
        if (command.equals("run:diagnostics/bluetooth/scan")) {
            return capabilityPermissions("bluetooth_scan");
        }
        // The pair:bluetooth and pair:ble prefixes match any suffix, so "pair:ble/x" needs the
        // same permissions as the pair diagnostic.
        if (command.equals("run:diagnostics/bluetooth/pair") || command.startsWith("pair:bluetooth")
                || command.startsWith("pair:ble")) {
            return capabilityPermissions("bluetooth_pair");
        }
        if (command.startsWith("connect:bluetooth") || command.startsWith("disconnect:bluetooth")
                || command.startsWith("connect:ble") || command.startsWith("disconnect:ble")) {
            return capabilityPermissions("bluetooth_connect");
        }
        if (command.equals("run:diagnostics/wifi-direct/discover") || command.equals("run:diagnostics/wifi-direct/connect")
                || command.startsWith("pair:wifi") || command.startsWith("connect:wifi")
                || command.startsWith("disconnect:wifi")) {
            return capabilityPermissions("wifi_direct");
        }
        if (command.equals("run:diagnostics/nfc/listen")) {
            return capabilityPermissions("nfc");
        }
        if (command.equals("run:diagnostics/device-admin/request") || command.equals("run:screen/sleep")) {
            return capabilityPermissions("device_admin_lock");
        }
        if (command.equals("#always-armed")) {
            return capabilityPermissions("always_armed");
        }
        if (command.equals("run:sandbox/script")) {
            return capabilityPermissions("storage");
        }
        if (command.equals("#screenshot-listener") || command.equals("#screenshot-listener-stop")
                || command.equals("run:djow/context/capture/start") || command.equals("run:djow/context/capture/stop")
                || command.equals("run:output/message") || command.equals("run:output/signal")
                || command.startsWith("#signal-")) {
            return Collections.emptySet();
        }
        // These commands cannot be permission targets by themselves; the caller has to name a
        // capability instead.
        if (command.equals("run:diagnostics/input") || command.equals("run:diagnostics/output")
                || command.equals("run:diagnostics/sentinel/start")) {
            throw new IllegalArgumentException("PERMISSION_COMMAND_REQUIRES_CAPABILITY");
        }
        throw new IllegalArgumentException("PERMISSION_COMMAND_UNKNOWN");
    }

    /**
     * Steps are returned in the order they are shown. The last constructor argument is a bit mask
     * that overrides fields. 112 forces minSdk 1, maxSdk unbounded and no special permission. 96
     * keeps the given minSdk, 80 keeps the given maxSdk, 56 drops the runtime permission, and 40
     * drops it but keeps the given minSdk.
     */
    public final ArrayList<PermissionStep> buildPermissionSteps() {
        ArrayList<PermissionStep> steps = new ArrayList<>();

        if (getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
            steps.add(new PermissionStep("Camera sentinela", "Permite detectar movimento local pela camera sem salvar imagem.", "Permitir camera", "android.permission.CAMERA", 0, 0, null, 112));
        }

        if (getPackageManager().hasSystemFeature("android.hardware.microphone")) {
            steps.add(new PermissionStep("Microfone sentinela", "Permite detectar amplitude local sem gravar audio bruto em disco.", "Permitir microfone", "android.permission.RECORD_AUDIO", 0, 0, null, 112));
        }

        // Mask 96 keeps minSdk 33, so this step is filtered out by startPermissionFlow below API
        // 33.
        steps.add(new PermissionStep("Notificacoes criticas", "Permite manter avisos visiveis quando houver uma acao sensorial importante.", "Permitir notificacoes", "android.permission.POST_NOTIFICATIONS", 33, 0, null, 96));

        if (getPackageManager().hasSystemFeature("android.hardware.bluetooth") || getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            steps.add(new PermissionStep("Bluetooth proximo", "Permite localizar dispositivos Galnerio por proximidade sem depender de senha.", "Permitir varredura Bluetooth", "android.permission.BLUETOOTH_SCAN", 31, 0, null, 96));
            steps.add(new PermissionStep("Conexao Bluetooth", "Permite parear e conversar com dispositivos autorizados ao redor.", "Permitir conexao Bluetooth", "android.permission.BLUETOOTH_CONNECT", 31, 0, null, 96));
        }

        if (getPackageManager().hasSystemFeature("android.hardware.wifi.direct")) {
            steps.add(new PermissionStep("Wi-Fi de proximidade", "Permite conexoes locais diretas entre aparelhos compativeis.", "Permitir Wi-Fi proximo", "android.permission.NEARBY_WIFI_DEVICES", 33, 0, null, 96));
        }

        if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") || getPackageManager().hasSystemFeature("android.hardware.wifi.direct")) {
            // Mask 80 gives minSdk 1 and maxSdk 32, so legacy location is offered only up to API
            // 32.
            steps.add(new PermissionStep("Localizacao legada", "Android antigo usa esta permissao para descobrir Bluetooth/Wi-Fi proximos.", "Permitir localizacao", "android.permission.ACCESS_FINE_LOCATION", 0, 32, null, 80));
        }
        if (getPackageManager().hasSystemFeature("android.hardware.nfc")) {
            // Mask 56 leaves only the special NFC permission with an unbounded SDK range, so the
            // step opens settings instead of a dialog.
            steps.add(new PermissionStep("NFC sentinela", "Permite validar tags NFC e mostrar quando o Android restringe leitura com tela apagada.", "Abrir NFC", null, 0, 0, SpecialPermission.NFC_SETTINGS, 56));
        }

        if (distributionAllows("screen_overlay")) {
            // Mask 40 keeps minSdk 23 for the overlay step and drops any runtime permission.
            steps.add(new PermissionStep("Sobreposicao de tela", "Permite o Djow e paineis locais acima de outras telas quando o Android liberar.", "Abrir sobreposicao", null, 23, 0, SpecialPermission.SCREEN_OVERLAY, 40));
        }

        if (distributionAllows("device_admin_lock")) {
            steps.add(new PermissionStep("Admin de bloqueio", "Permite bloquear a tela no teste oficial de sentinela e reabrir quando detectar evento.", "Ativar admin", null, 0, 0, SpecialPermission.DEVICE_ADMIN_LOCK, 56));
        }

        if (distributionAllows("exact_alarm")) {
            steps.add(new PermissionStep("Alarmes exatos", "Permite disparos pontuais para acordar o app no momento certo.", "Abrir alarmes e lembretes", null, 31, 0, SpecialPermission.EXACT_ALARM, 40));
        }

        if (distributionAllows("full_screen_intent")) {
            steps.add(new PermissionStep("Tela cheia em alerta", "Permite que o Action Alarm assuma a tela em eventos realmente importantes.", "Abrir tela cheia", null, 34, 0, SpecialPermission.FULL_SCREEN_INTENT, 40));
        }

        if (distributionAllows("battery_optimization")) {
            steps.add(new PermissionStep("Bateria sem interrupcao", "Permite manter a camada sentinela confiavel mesmo com otimizacoes agressivas.", "Abrir bateria", null, 23, 0, SpecialPermission.BATTERY_OPTIMIZATION, 40));
        }

        if (isAllFilesAccessAllowed()) {
            steps.add(new PermissionStep("Acesso a arquivos", "Permite que a sandbox soberana leia e grave arquivos do aparelho sem enviar conte\u00fado para servidor.", "Abrir acesso a arquivos", null, 30, 0, SpecialPermission.ALL_FILES_ACCESS, 40));
        }

        // Both storage steps keep maxSdk 29, so they are offered only up to API 29.
        steps.add(new PermissionStep("Leitura de arquivos", "Permite que um script da sandbox abra arquivos do aparelho neste Android.", "Permitir leitura", "android.permission.READ_EXTERNAL_STORAGE", 0, 29, null, 80));
        steps.add(new PermissionStep("Gravacao de arquivos", "Permite que um script da sandbox grave o resultado no aparelho neste Android.", "Permitir gravacao", "android.permission.WRITE_EXTERNAL_STORAGE", 0, 29, null, 80));

        return steps;
    }

    public final boolean distributionAllows(String feature) {
        Context registry = getApplicationContext();
        // Each special step's availability is decided by the distribution policy for the
        // application context.
        return GalnerioDistributionPolicy.isAllowed(registry, feature);
    }

    /**
     * A null permission counts as available, and NFC settings are available on every distribution.
     * The other special permissions follow the policy checks used in buildPermissionSteps.
     */
    public final boolean isSpecialPermissionAvailable(SpecialPermission permission) {
        if (permission == null) {
            return true;
        }

        switch (permission) {
            case NFC_SETTINGS:
                return true;
            case EXACT_ALARM:
                return distributionAllows("exact_alarm");
            case FULL_SCREEN_INTENT:
                return distributionAllows("full_screen_intent");
            case BATTERY_OPTIMIZATION:
                return distributionAllows("battery_optimization");
            case SCREEN_OVERLAY:
                return distributionAllows("screen_overlay");
            case DEVICE_ADMIN_LOCK:
                return distributionAllows("device_admin_lock");
            case ALL_FILES_ACCESS:
                return isAllFilesAccessAllowed();
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final boolean isAllFilesAccessAllowed() {
        Context context = getApplicationContext();
        // Needs the policy to permit "all_files", API 30 or later, and the manage-storage
        // permission, all three together.
        return GalnerioDistributionPolicy.isPermitted(GalnerioDistributionPolicy.resolveDecision(context), "all_files")
                && Build.VERSION.SDK_INT >= 30 && GalnerioDistributionPolicy.hasManageStoragePermission(context);
    }

    public final void showPermissionOverlay() {
        // Does nothing if an overlay already exists, so a re-render never stacks a second one.
        if (this.flowView != null) {
            return;
        }
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.rgb(4, 6, 10));
        // Clickable and focusable so touches and focus stop at the overlay and do not reach the
        // WebView beneath it.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(1);
        content.setGravity(1);
        content.setPadding(dpToPx(24), dpToPx(34), dpToPx(24), dpToPx(28));

        ImageView icon = new ImageView(this);
        // The launcher icon is looked up by name at run time.
        icon.setImageResource(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));
        icon.setAdjustViewBounds(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(this.dpToPx(86), this.dpToPx(86));
        iconParams.bottomMargin = this.dpToPx(22);
        iconParams.gravity = 1;
        content.addView(icon, iconParams);

        TextView title = new TextView(this);
        title.setText("Preparar Galnerio");
        title.setTextColor(-1);
        title.setTextSize(28.0F);
        title.setGravity(17);
        title.setTypeface(Typeface.create(Typeface.SANS_SERIF, 0));
        content.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView subtitle = new TextView(this);
        subtitle.setText("Escolha conscientemente cada sensor, radio ou alerta. O runtime solicita um acesso por vez.");
        subtitle.setTextColor(Color.rgb(165, 182, 205));
        subtitle.setTextSize(15.0F);
        subtitle.setGravity(17);
        subtitle.setLineSpacing(0.0F, 1.15F);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = this.dpToPx(10);
        subtitleParams.bottomMargin = this.dpToPx(28);
        content.addView(subtitle, subtitleParams);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(1);
        card.setPadding(dpToPx(22), dpToPx(22), dpToPx(22), dpToPx(22));
        int[] colors = new int[]{Color.rgb(13, 18, 28), Color.rgb(8, 12, 20)};
        GradientDrawable cardBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        cardBackground.setCornerRadius((float) this.dpToPx(18));
        cardBackground.setStroke(dpToPx(1), Color.rgb(51, 96, 148));
        card.setBackground(cardBackground);

        TextView step = new TextView(this);
        step.setTextColor(Color.rgb(92, 218, 255));
        step.setTextSize(12.0F);
        step.setTypeface(Typeface.DEFAULT_BOLD);
        // The step, title, description, button and feedback views are kept in fields so
        // renderPermissionStep can update them without a view lookup.
        this.stepView = step;
        card.addView(step, new LinearLayout.LayoutParams(-2, -2));

        TextView capabilityTitle = new TextView(this);
        capabilityTitle.setTextColor(-1);
        capabilityTitle.setTextSize(22.0F);
        capabilityTitle.setTypeface(Typeface.DEFAULT_BOLD);
        this.titleView = capabilityTitle;
        LinearLayout.LayoutParams capabilityTitleParams = new LinearLayout.LayoutParams(-1, -2);
        capabilityTitleParams.topMargin = this.dpToPx(14);
        card.addView(capabilityTitle, capabilityTitleParams);

        TextView description = new TextView(this);
        description.setTextColor(Color.rgb(190, 202, 218));
        description.setTextSize(15.0F);
        description.setLineSpacing(0.0F, 1.18F);
        this.descriptionView = description;
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
        descriptionParams.topMargin = this.dpToPx(10);
        descriptionParams.bottomMargin = this.dpToPx(22);
        card.addView(description, descriptionParams);

        Button primary = new Button(this);
        primary.setAllCaps(false);
        primary.setTextColor(Color.rgb(4, 10, 18));
        primary.setTextSize(15.0F);
        primary.setTypeface(Typeface.DEFAULT_BOLD);
        int[] buttonColors = new int[]{Color.rgb(95, 233, 255), Color.rgb(125, 255, 194)};
        GradientDrawable primaryBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, buttonColors);
        primaryBackground.setCornerRadius((float) this.dpToPx(12));
        primary.setBackground(primaryBackground);
        primary.setOnClickListener(new PermissionClickListener(this, 0));
        this.primaryButton = primary;
        card.addView(primary, new LinearLayout.LayoutParams(-1, this.dpToPx(50)));

        Button skip = new Button(this);
        skip.setText("Continuar no lab");
        skip.setAllCaps(false);
        skip.setTextColor(Color.rgb(150, 164, 186));
        skip.setTextSize(14.0F);
        GradientDrawable skipBackground = new GradientDrawable();
        skipBackground.setColor(0);
        skipBackground.setCornerRadius((float) this.dpToPx(10));
        skipBackground.setStroke(dpToPx(1), Color.rgb(43, 56, 78));
        skip.setBackground(skipBackground);
        skip.setOnClickListener(new PermissionClickListener(this, 1));
        this.secondaryButton = skip;
        LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(-1, this.dpToPx(46));
        skipParams.topMargin = this.dpToPx(8);
        card.addView(skip, skipParams);

        TextView feedback = new TextView(this);
        feedback.setTextColor(Color.rgb(112, 128, 152));
        feedback.setTextSize(12.0F);
        feedback.setGravity(17);
        this.feedbackView = feedback;
        LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(-1, -2);
        feedbackParams.topMargin = this.dpToPx(12);
        card.addView(feedback, feedbackParams);
        content.addView(card, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -2);
        scrollParams.gravity = 1;
        scroll.addView(content, scrollParams);

        overlay.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        this.flowView = overlay;
        // Added on top of the existing content view; clearPermissionFlow removes it from its
        // parent.
        this.addContentView(overlay, new FrameLayout.LayoutParams(-1, -1));
    }

    public final int dpToPx(int dp) {
        // The cast truncates, so 24 dp at density 2.75 gives 66 px, and 18 dp at density 1.5 gives
        // 27 px.
        return (int) (dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Already granted steps are skipped, but only while no dialog or settings screen is pending,
     * so the index never moves under an open request. Reaching the end clears the flow. The button
     * label and status text follow the runtime permission state, and any feedback is shown once
     * and then cleared.
     */
    public final void renderPermissionStep() {
        boolean awaitingAnswer = this.pendingRuntime != null || this.waitingSettings;
        while (!awaitingAnswer && this.stepIndex < this.steps.size() && this.isStepGranted(this.steps.get(this.stepIndex))) {
            ++this.stepIndex;
        }
        if (this.stepIndex >= this.steps.size()) {
            clearPermissionFlow();
            return;
        }
        PermissionStep step = this.steps.get(this.stepIndex);
        if (this.stepView != null) {
            // Shown as one-based, for example "PASSO 2 DE 3" for stepIndex 1 of three steps.
            this.stepView.setText("PASSO " + (this.stepIndex + 1) + " DE " + this.steps.size());
        }
        if (this.titleView != null) {
            this.titleView.setText(step.title);
        }
        if (this.descriptionView != null) {
            this.descriptionView.setText(step.description);
        }
        if (this.primaryButton != null) {
            this.primaryButton.setEnabled(!awaitingAnswer);
        }
        if (this.secondaryButton != null) {
            this.secondaryButton.setEnabled(!awaitingAnswer);
        }
        // Special steps have no runtime state, so they keep their own action label.
        RuntimePermissionState permissionState = step.permission != null ? this.permissionState(step.permission) : null;
        if (this.primaryButton != null) {
            this.primaryButton.setText(permissionState == RuntimePermissionState.RATIONALE_REQUIRED ? "Solicitar novamente" : (permissionState == RuntimePermissionState.SETTINGS_REQUIRED ? "Abrir configuracoes do app" : step.actionLabel));
        }
        String status = this.pendingRuntime != null ? "Aguardando a decisao do Android para esta unica permissao." : (this.waitingSettings ? "Aguardando o retorno das configuracoes. Nenhuma outra permissao sera solicitada." : (step.permission == null ? "Esta escolha abre a configuracao correspondente do Android. Ao voltar, o runtime continua pelo proximo item."
                : (permissionState == RuntimePermissionState.RATIONALE_REQUIRED ? "A permissao foi negada antes. O Android mostrara novamente somente esta solicitacao."
                : (permissionState == RuntimePermissionState.SETTINGS_REQUIRED ? "O Android nao permite mais mostrar o dialogo. O proximo toque abrira somente as configuracoes deste app."
                : "Somente esta permissao sera solicitada agora. Negar mantem a capability indisponivel sem bloquear o restante do runtime."))));
        if (this.feedbackView != null) {
            this.feedbackView.setText(this.feedback != null ? this.feedback + "\n\n" + status : status);
        }
        this.feedback = null;
    }

    /**
     * Removes the overlay and resets every flow field, so the next requestPermission starts a new
     * flow instead of failing as already active.
     */
    public final void clearPermissionFlow() {
        View view = this.flowView;
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }

        this.flowView = null;
        this.titleView = null;
        this.descriptionView = null;
        this.stepView = null;
        this.feedbackView = null;
        this.primaryButton = null;
        this.secondaryButton = null;
        this.steps = Collections.emptyList();
        this.stepIndex = 0;
        this.feedback = null;
        this.pendingRuntime = null;
        this.waitingSettings = false;
        this.flowTarget = null;
    }

    /**
     * Exactly one of capability or command must be non-blank; both missing or both present throws.
     * The capability is stripped and lowercased, while the command is only stripped. For example,
     * " Camera " becomes "capability:camera". The target is resolved before returning, so an
     * unknown name fails here with its own code.
     */
    public final String normalizeTarget(String capability, String permissionCommand) {
        String normalizedCapability = null;
        if (capability != null) {
            normalizedCapability = capability.strip().toLowerCase(Locale.ROOT);
            if (normalizedCapability.length() <= 0) {
                normalizedCapability = null;
            }
        }
        String normalizedCommand = null;
        if (permissionCommand != null) {
            String trimmed = permissionCommand.strip();
            if (trimmed.length() > 0) {
                normalizedCommand = trimmed;
            }
        }
        if (normalizedCapability == null && normalizedCommand == null) {
            throw new IllegalArgumentException("PERMISSION_TARGET_REQUIRED");
        }
        if (normalizedCapability != null && normalizedCommand != null) {
            throw new IllegalArgumentException("PERMISSION_TARGET_AMBIGUOUS");
        }
        String target;
        if (normalizedCapability != null) {
            if (!capabilityPattern.matcher(normalizedCapability).matches()) {
                throw new IllegalArgumentException("PERMISSION_CAPABILITY_INVALID");
            }

            target = "capability:".concat(normalizedCapability);
        } else {
            if (normalizedCommand == null) {
                throw new IllegalStateException("Required value was null.");
            }

            if (!commandPattern.matcher(normalizedCommand).matches()) {
                throw new IllegalArgumentException("PERMISSION_COMMAND_INVALID");
            }

            target = "command:".concat(normalizedCommand);
        }

        // Rethrows the resolution failure, such as PERMISSION_COMMAND_UNKNOWN, to the caller.
        ResultKt.throwOnFailure(resolvePermissionTarget(target));
        return target;
    }

    /**
     * Returns true when an overlay is showing for the target, and false when nothing needed
     * asking. Any exception is caught and returned as a Result failure instead.
     */
    public final Serializable requestPermission(String capability, String command) {
        try {
            // A finishing or destroyed activity fails at once with
            // PERMISSION_ACTIVITY_UNAVAILABLE.
            if (this.isFinishing() || this.isDestroyed()) {
                throw new IllegalStateException("PERMISSION_ACTIVITY_UNAVAILABLE");
            }
            String target = normalizeTarget(capability, command);
            boolean started = true;
            // A repeat request for the active target just re-renders; any other target fails while
            // an overlay is shown.
            if (flowView != null) {
                if (!Objects.equals(flowTarget, target)) {
                    throw new IllegalStateException("PERMISSION_FLOW_ALREADY_ACTIVE");
                }
                this.renderPermissionStep();
            } else {
                this.startPermissionFlow(target);
                // The flow shows no overlay when every matching step is already granted or outside
                // its SDK range, so the result is false.
                if (this.flowView == null) {
                    started = false;
                }
            }
            return started;
        } catch (Throwable throwable) {
            return (Serializable) ResultKt.createFailure(throwable);
        }
    }

    /**
     * Returns either the key set or a Result failure object without throwing; callers unwrap it
     * with throwOnFailure or an instanceof check.
     */
    public final Object resolvePermissionTarget(String target) {
        try {
            if (target.startsWith("capability:")) {
                return capabilityPermissions(target.substring("capability:".length()));
            }

            if (!target.startsWith("command:")) {
                throw new IllegalArgumentException("PERMISSION_TARGET_INVALID");
            }
            return commandPermissions(target.substring("command:".length()));
        } catch (Throwable throwable) {
            return ResultKt.createFailure(throwable);
        }
    }

    public final void startPermissionFlow(String target) {
        Object resolution = this.resolvePermissionTarget(target);
        ResultKt.throwOnFailure(resolution);
        Set requestedPermissions = (Set) resolution;

        ArrayList<PermissionStep> available = this.buildPermissionSteps();
        ArrayList<PermissionStep> filtered = new ArrayList<>();
        // Keeps, in buildPermissionSteps order, each step whose key is in the target's set, whose
        // SDK range covers this device and which is not granted yet.
        for (PermissionStep step : available) {
            if (requestedPermissions.contains(permissionKey(step))) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= step.minSdk && sdk <= step.maxSdk && !this.isStepGranted(step)) {
                    filtered.add(step);
                }
            }
        }
        this.steps = filtered;
        this.stepIndex = 0;
        this.feedback = null;
        this.flowTarget = target;
        // With nothing to ask, flowTarget is reset and no overlay is shown.
        if (filtered.isEmpty()) {
            flowTarget = null;
            return;
        }
        this.showPermissionOverlay();
        this.renderPermissionStep();
    }

    public final void restorePermissionFlow(Bundle savedInstanceState) {
        // Rebuilds a flow saved by onSaveInstanceState. It gives up when the target no longer
        // resolves, when no keys were saved, or when any saved key is outside the target's current
        // set.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("permission_flow:active")) {
            return;
        }
        String target = savedInstanceState.getString("permission_flow:target");
        if (target == null || target.isBlank()) {
            return;
        }
        Object validated = this.resolvePermissionTarget(target);
        Set requestedPermissions = (Set) (validated instanceof Result.Failure ? null : validated);
        if (requestedPermissions == null) {
            return;
        }
        ArrayList<PermissionStep> available = this.buildPermissionSteps();
        ArrayList<PermissionStep> eligible = new ArrayList<>();
        for (PermissionStep step : available) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= step.minSdk && sdk <= step.maxSdk && requestedPermissions.contains(permissionKey(step))) {
                eligible.add(step);
            }
        }
        // Sized for the default load factor of 0.75, with a floor of 16. Three eligible steps give
        // 3 / 0.75 + 1 = 5, which rises to 16.
        int capacity = (int) (eligible.size() / 0.75F + 1.0F);
        Map<String, PermissionStep> eligibleByKey = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (PermissionStep eligibleStep : eligible) {
            eligibleByKey.put(permissionKey(eligibleStep), eligibleStep);
        }
        List remainingKeys = savedInstanceState.getStringArrayList("permission_flow:remaining_steps");
        if (remainingKeys == null) {
            remainingKeys = Collections.emptyList();
        }
        if (remainingKeys.isEmpty()) {
            return;
        }
        for (String key : (List<String>) remainingKeys) {
            if (!requestedPermissions.contains(key)) {
                return;
            }
        }
        List<PermissionStep> restoredSteps = new ArrayList<>();
        // Saved keys that are no longer eligible on this device are dropped, and the saved order
        // is kept.
        for (String key : (List<String>) remainingKeys) {
            PermissionStep restoredStep = eligibleByKey.get(key);
            if (restoredStep != null) {
                restoredSteps.add(restoredStep);
            }
        }
        this.steps = restoredSteps;
        this.stepIndex = 0;
        this.feedback = savedInstanceState.getString("permission_flow:feedback");
        String pendingPermission = savedInstanceState.getString("permission_flow:pending_runtime");
        // A pending runtime permission is restored only if it is still the first step's
        // permission; otherwise it is dropped.
        if (pendingPermission != null) {
            PermissionStep firstStep = restoredSteps.isEmpty() ? null : restoredSteps.get(0);
            String firstPermission = firstStep != null ? firstStep.permission : null;
            if (!Objects.equals(firstPermission, pendingPermission)) {
                pendingPermission = null;
            }
        }
        this.pendingRuntime = pendingPermission;
        // waitingSettings is restored only when no runtime dialog is pending, so the two waits
        // never hold together.
        this.waitingSettings = this.pendingRuntime == null && savedInstanceState.getBoolean("permission_flow:waiting_settings");
        if (this.steps.isEmpty()) {
            this.pendingRuntime = null;
            this.waitingSettings = false;
            return;
        }
        this.flowTarget = target;
        this.showPermissionOverlay();
        this.renderPermissionStep();
    }

    /**
     * The checks are ordered. Granted comes first; a permission never marked requested is
     * requestable; a requested one with a rationale needs a second ask; and a requested one
     * without a rationale can only go to settings.
     */
    public final RuntimePermissionState permissionState(String permission) {
        if (this.checkSelfPermission(permission) == 0) {
            return RuntimePermissionState.GRANTED;
        }
        if (!this.getSharedPreferences("galnerio_runtime_permission_state_v1", 0).getBoolean("requested:" + permission, false)) {
            return RuntimePermissionState.REQUESTABLE;
        }
        if (this.shouldShowRequestPermissionRationale(permission)) {
            return RuntimePermissionState.RATIONALE_REQUIRED;
        }
        return RuntimePermissionState.SETTINGS_REQUIRED;
    }

    /**
     * Runs only on the main thread and re-posts itself otherwise. It does nothing while destroyed
     * or while a claim is in flight. It starts a worker claim only when the alarm activity shows
     * no delivery, and if the worker refuses it the pending flag is cleared and a recheck follows
     * in one second.
     */
    public final void checkActionAlarm() {
        if (!Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            this.handler.post(new CheckActionAlarmTask(this));
            return;
        }
        if (!this.destroyed && !this.actionAlarmPending) {
            Runnable check = this.actionAlarmCheck;
            if (check != null) {
                this.handler.removeCallbacks(check);
            }
            this.actionAlarmCheck = null;
            String dismissed = this.dismissedAlarmId;
            if (dismissed != null) {
                // The alarm screen is still showing the delivery that was already dismissed here.
                if (Objects.equals(GalnerioActionAlarmActivity.deliveryId, dismissed)) {
                    return;
                }
                // The alarm activity no longer shows the dismissed delivery, so the dismissal
                // guard is lifted.
                this.dismissedAlarmId = null;
            }
            if (GalnerioActionAlarmActivity.deliveryId == null) {
                this.actionAlarmPending = true;
                if (!executeOnWorker(new DeliveryClaimAction(this, 1))) {
                    this.actionAlarmPending = false;
                    scheduleActionAlarmCheck();
                }
            }
        }
    }

    public final void scheduleActionAlarmCheck() {
        if (this.destroyed) {
            return;
        }
        Runnable check = this.actionAlarmCheck;
        if (check != null) {
            this.handler.removeCallbacks(check);
        }
        this.actionAlarmCheck = new CheckActionAlarmTask(this);
        this.handler.postDelayed(this.actionAlarmCheck, 1000L);
    }

    public final void handleAlarmIntent(Intent intent) {
        if (intent != null) {
            // A blank delivery id counts as none.
            String deliveryId = intent.getStringExtra("galnerio_alarm_delivery_id");
            if (deliveryId == null || deliveryId.isBlank()) {
                deliveryId = null;
            }
            boolean hadAlarm = intent.hasExtra("galnerio_alarm_section") || intent.hasExtra("galnerio_action_id")
                    || deliveryId != null;
            // The alarm extras are removed, so handling the same intent again does not trigger
            // another check.
            intent.removeExtra("galnerio_alarm_section");
            intent.removeExtra("galnerio_action_id");
            intent.removeExtra("galnerio_alarm_delivery_id");
            // An intent naming the dismissed delivery lifts the dismissal, so checkActionAlarm may
            // claim that delivery again.
            if (deliveryId != null && Objects.equals(this.dismissedAlarmId, deliveryId)) {
                this.dismissedAlarmId = null;
            }
            if (hadAlarm) {
                checkActionAlarm();
                drainPendingDeliveries();
            }
        }
    }

    public final void startRecoveryActivity() {
        // The launch intent is copied so its extras reach the recovery screen, and recovery_only
        // is added on top. The activity finishes even when the launch fails, and that failure is
        // logged.
        Intent recoveryIntent = new Intent(this.getIntent());
        recoveryIntent.setClass(this, BootstrapActivity.class);
        recoveryIntent.putExtra("galnerio.bootstrap.recovery_only", true);
        recoveryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Object launch;
        try {
            startActivity(recoveryIntent);
            launch = Unit.INSTANCE;
        } catch (Throwable throwable) {
            launch = ResultKt.createFailure(throwable);
        }
        Throwable failure = launch instanceof Result.Failure ? ((Result.Failure) launch).exception : null;
        if (failure != null) {
            GalnerioLog.bootFail("activity.bootstrap_recovery", failure);
        }
        this.finish();
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at run time, so the cast does not check anything and the original throwable,
        // checked or not, is thrown unchanged. The declared RuntimeException return value is never
        // produced; it only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * A runnable that calls drainPendingDeliveries. It is used for scheduleAlarmCheck's delayed
     * drain and for drains requested off the main thread, and it holds the activity until it runs
     * or is removed.
     */
    private static final class DrainPendingDeliveriesTask implements Runnable {
        private final MainActivity activity;

        DrainPendingDeliveriesTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            drain(this.activity);
        }

        private static void drain(MainActivity owner) {
            owner.drainPendingDeliveries();
        }
    }

    /**
     * A runnable that calls checkActionAlarm, posted when a check is requested off the main thread
     * or scheduled one second out.
     */
    private static final class CheckActionAlarmTask implements Runnable {
        private final MainActivity activity;

        CheckActionAlarmTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            check(this.activity);
        }

        private static void check(MainActivity owner) {
            owner.checkActionAlarm();
        }
    }

    public static final class Companion {}

    /**
     * One consent step. A permission step opens a runtime dialog, and a special step opens a
     * settings screen. minSdk and maxSdk bound the API levels where the step is offered.
     */
    public static final class PermissionStep {
        public final String title;
        public final String description;
        public final String actionLabel;
        public final String permission;
        public final int minSdk;
        public final int maxSdk;
        public final SpecialPermission specialPermission;

        public PermissionStep(String title, String description, String action_label, String permission, int min_sdk, int max_sdk, SpecialPermission special, int mask) {
            this.title = title;
            this.description = description;
            this.actionLabel = action_label;
            // Mask bit 8 drops the runtime permission, 16 forces minSdk to 1, 32 makes maxSdk
            // unbounded, and 64 drops the special permission. Mask 112 = 64 + 32 + 16 therefore
            // gives a runtime-only step offered at every API level.
            this.permission = (mask & 8) != 0 ? null : permission;
            this.minSdk = (mask & 16) != 0 ? 1 : min_sdk;
            this.maxSdk = (mask & 32) != 0 ? Integer.MAX_VALUE : max_sdk;
            this.specialPermission = (mask & 64) != 0 ? null : special;
        }

        @Override
        public final int hashCode() {
            // Combines the same seven fields that equals compares, each step multiplied by 31, so
            // equal steps hash alike.
            int result = this.title.hashCode() * 31;
            result = (result + this.description.hashCode()) * 31;
            result = (result + this.actionLabel.hashCode()) * 31;
            result = (result + (this.permission == null ? 0 : this.permission.hashCode())) * 31;
            result = (result + this.minSdk) * 31;
            result = (result + this.maxSdk) * 31;
            return result + (this.specialPermission != null ? this.specialPermission.hashCode() : 0);
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PermissionStep)) {
                return false;
            }
            PermissionStep step = (PermissionStep) other;
            if (!Objects.equals(this.title, step.title)) {
                return false;
            }
            if (!Objects.equals(this.description, step.description)) {
                return false;
            }
            if (!Objects.equals(this.actionLabel, step.actionLabel)) {
                return false;
            }
            if (!Objects.equals(this.permission, step.permission)) {
                return false;
            }
            if (this.minSdk != step.minSdk) {
                return false;
            }
            if (this.maxSdk != step.maxSdk) {
                return false;
            }
            return this.specialPermission == step.specialPermission;
        }

        @Override
        public final String toString() {
            return "PermissionStep(title=" + this.title + ", description=" + this.description + ", action_label=" + this.actionLabel + ", permission=" + this.permission + ", min_sdk=" + this.minSdk + ", max_sdk=" + this.maxSdk + ", special_permission=" + this.specialPermission + ")";
        }
    }

    /**
     * Produced by permissionState. renderPermissionStep relabels the primary button for
     * RATIONALE_REQUIRED and SETTINGS_REQUIRED, and uses the default label for the other two
     * states.
     */
    public enum RuntimePermissionState {
        GRANTED,
        REQUESTABLE,
        RATIONALE_REQUIRED,
        SETTINGS_REQUIRED
    }

    /**
     * Constant names go into the "special:" keys through name(), so renaming a constant changes
     * those keys in capability sets and in saved flow state.
     */
    public enum SpecialPermission {
        EXACT_ALARM,
        FULL_SCREEN_INTENT,
        BATTERY_OPTIMIZATION,
        SCREEN_OVERLAY,
        DEVICE_ADMIN_LOCK,
        NFC_SETTINGS,
        ALL_FILES_ACCESS
    }
}
