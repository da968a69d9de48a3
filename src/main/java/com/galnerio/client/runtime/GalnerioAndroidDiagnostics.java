package com.galnerio.client.runtime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.ToneGenerator;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galnerio.client.R;
import com.galnerio.client.input.GalnerioAlwaysArmedService;
import com.galnerio.client.input.GalnerioRustBridge;

import sentinel.SignalParser;
import sentinel.TargetRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler of the bridge's "diagnostics" scope. Each command answers at once with a result object;
 * probes that take time answer "pending" and report later as a 'galnerio:diagnostic' page event.
 * All page and WebView work runs on handler, which is on the main looper.
 */
public final class GalnerioAndroidDiagnostics {
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("^[A-Z][A-Z0-9_]{2,63}$");
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");
    /** Serial port profile, the default RFCOMM service. */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final MainActivity activity;
    public final WebView webView;
    public final Context context;
    public final Handler handler;
    public final SensorManager sensorManager;

    /** Active keyboard/touch probes by target, and their timeout tasks. */
    public final ConcurrentHashMap<String, InputProbe> inputProbes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Runnable> timeoutTasks = new ConcurrentHashMap<>();

    /** BLE GATT attempts by raw address: the settled flag, the pending GATT and the connected GATT. */
    public final ConcurrentHashMap<String, AtomicBoolean> settledByAddress = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, BluetoothGatt> pendingGatts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, BluetoothGatt> connectedGatts = new ConcurrentHashMap<>();
    /** RFCOMM attempts by raw address: the claimed flag, the connecting socket and the connected socket. */
    public final ConcurrentHashMap<String, AtomicBoolean> pendingConnects = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, BluetoothSocket> pendingSockets = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, BluetoothSocket> connectedSockets = new ConcurrentHashMap<>();

    /** Wi-Fi Direct peers of the last discovery, peer_id to raw MAC address. */
    public final ConcurrentHashMap<String, String> peers = new ConcurrentHashMap<>();
    public WifiP2pManager.Channel p2pChannel;
    /** The current Wi-Fi Direct operation: its stop flag, its timeout and its query or poll task. */
    public AtomicBoolean disposed;
    public Runnable pendingTimeout;
    public Runnable pendingRunnable;

    public GalnerioCameraFrameProbe cameraProbe;
    /** Native sentinel session of the camera probe. */
    public String sentinelSessionId;

    public String pairingRequestId;
    public String pairingSection;
    public long pairingStartedAt;
    public AtomicBoolean pairingFinished;
    public boolean pairingChooserLaunched;

    public String adminRequestId;
    public String adminSection;
    public long adminStartedAt;

    /** The NFC sentinel request: request id, command, start time and native session key. */
    public String requestId;
    public String command;
    public long startedAt;
    public String nfcKey;
    public boolean outputEnabled;
    public boolean lowPowerMode;
    public DispatchRunnable nfcReadyTask;

    public String screenshotRequestId;
    public String screenshotSessionId;
    public GalnerioScreenshotListener screenshotCallback;

    public final BroadcastReceiver sentinelReceiver;
    public boolean receiverRegistered;

    /** Motion sensor probes and significant-motion probes by native session id. */
    private final ConcurrentHashMap<String, SensorProbeTask> sensorProbes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, TriggerEventListener> motionListeners = new ConcurrentHashMap<>();

    private ScanCallback bleScan;
    private BluetoothLeScanner bleScanner;
    private AtomicBoolean bleScanActive;
    private WifiP2pManager p2pManager;
    private BroadcastReceiver wifiReceiver;
    private String nfcListenSession;
    private NfcCleanupCallback nfcListenEnd;
    private PendingRequestTask pairingTimeout;
    private PendingRequestTask adminTimeout;
    private long connectSequence;

    public GalnerioAndroidDiagnostics(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.context = activity.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Sentinel events broadcast inside the app (NFC detections and the service's events) go
        // to the activity as they arrive.
        this.sentinelReceiver = new SentinelReceiver(this);
        ContextCompat.registerReceiver(context, sentinelReceiver,
                new IntentFilter("com.galnerio.client.SENTINEL_EVENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        this.receiverRegistered = true;
    }

    /** A keyboard or touch probe waiting for its first event. */
    public static final class InputProbe {
        public final String command;
        public final String requestId;
        public final long startedAt;
        public final AtomicBoolean cancelled;

        public InputProbe(String command, String requestId, long startedAt, AtomicBoolean cancelled) {
            this.command = command;
            this.requestId = requestId;
            this.startedAt = startedAt;
            this.cancelled = cancelled;
        }
    }

    // ---------------------------------------------------------------- results and events

    /**
     * The one result shape of this scope. A null error is written as JSON null, and finished_at is
     * never before started_at.
     */
    public static JSONObject buildResult(String command, String requestId, long startedAt, String status,
            boolean nativeResult, String permissionState, JSONObject details, String error) {
        try {
            return new JSONObject()
                    .put("scope", "diagnostics")
                    .put("command", command)
                    .put("request_id", requestId)
                    .put("started_at", startedAt)
                    .put("finished_at", Math.max(startedAt, System.currentTimeMillis()))
                    .put("status", status)
                    .put("native", nativeResult)
                    .put("permission_state", permissionState)
                    .put("details", details == null ? new JSONObject() : details)
                    .put("error", error == null ? JSONObject.NULL : error);
        } catch (JSONException e) {
            throw new IllegalArgumentException("DIAGNOSTIC_RESULT_INVALID", e);
        }
    }

    /**
     * Without a callback the event is dispatched on the main looper. With one, the page must be
     * ready for UI deliveries: the callback gets Unit once the page took the event, or a
     * Result.Failure (not ready, rejected, evaluation failure or a 5 s timeout), exactly once.
     */
    public final void emitEvent(String event, JSONObject detail, Function1 callback) {
        if (callback == null) {
            handler.post(new DiagnosticTask(this, event, detail, 0));
            return;
        }
        AtomicBoolean called = new AtomicBoolean(false);
        Ref.ObjectRef timeoutRef = new Ref.ObjectRef();
        SingleShotCallback onResult = new SingleShotCallback(callback, called, timeoutRef, this);
        DispatchRunnable timeout = new DispatchRunnable(1, called, callback);
        timeoutRef.element = timeout;
        handler.postDelayed(timeout, 5000L);
        String script = "(function(){if(window.__GALNERIO_UI_DELIVERY_READY__!==true){return 'not_ready';}"
                + "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event) + ",{detail:" + detail + "}));"
                + "return 'delivered';})()";
        try {
            webView.evaluateJavascript(script, new EvalResultCallback(callback, onResult));
        } catch (Throwable failure) {
            IllegalStateException error = new IllegalStateException("UI_WEBVIEW_EVALUATION_FAILED");
            error.addSuppressed(failure);
            onResult.invoke(ResultKt.createFailure(error));
        }
    }

    /** Dispatches a page event; runs on the main looper. */
    public final void dispatchPrimary(String event, JSONObject detail) {
        try {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                    + ", { detail: " + detail + " }));", null);
        } catch (Throwable failure) {
            GalnerioCrashVault.record("diagnostics.emit", failure, false);
        }
    }

    /**
     * Posts the notification a notification diagnostic describes, then dispatches the diagnostic
     * to the page; a failed post is reported as NOTIFICATION_POST_FAILED instead.
     */
    public final void dispatchSecondary(String event, JSONObject diagnostic) {
        JSONObject result = diagnostic;
        try {
            JSONObject details = diagnostic.optJSONObject("details");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(AndroidObjects.createDiagnosticsChannel());
            }
            PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context, "runtime_diagnostics_channel")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(details == null ? "Galnerio Runtime" : details.optString("title", "Galnerio Runtime"))
                    .setContentText(details == null ? "" : details.optString("text"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            manager.notify(details == null ? 0 : details.optInt("notification_id"), notification);
        } catch (Throwable failure) {
            GalnerioCrashVault.record("diagnostics.notification", failure, false);
            result = buildResult(diagnostic.optString("command"), diagnostic.optString("request_id"),
                    diagnostic.optLong("started_at"), "error", true, "granted", diagnostic.optJSONObject("details"),
                    "NOTIFICATION_POST_FAILED");
        }
        dispatchPrimary(event, result);
    }

    // ---------------------------------------------------------------- static helpers

    /** Lower-case SHA-256 hex of a MAC address, trimmed and upper-cased first. */
    public static String hashAddress(String address) {
        return hashIdentifier(address.trim().toUpperCase(Locale.ROOT));
    }

    /** Lower-case SHA-256 hex of an identifier, so raw ids never leave the device. */
    public static String hashIdentifier(String identifier) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(identifier.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA256_UNAVAILABLE", e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            text.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        }
        return text.toString();
    }

    /** Tag facts that carry no identifier: technologies and id length. */
    public static JSONObject describeTag(Tag tag) throws JSONException {
        JSONArray techs = new JSONArray();
        for (String tech : tag.getTechList()) {
            techs.put(tech.substring(tech.lastIndexOf('.') + 1));
        }
        byte[] id = tag.getId();
        return new JSONObject().put("tech_list", techs).put("id_length", id == null ? 0 : id.length);
    }

    /** One "key: value" line per entry, arrays joined by commas. */
    public static String formatDiagnostics(JSONObject diagnostics) throws JSONException {
        StringBuilder text = new StringBuilder("NFC detectado.");
        java.util.Iterator<String> keys = diagnostics.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = diagnostics.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    if (i > 0) joined.append(", ");
                    joined.append(array.get(i));
                }
                value = joined;
            }
            text.append('\n').append(key).append(": ").append(value);
        }
        return text.toString();
    }

    /**
     * Normalizes a probe reading through the native sentinel session. Returns the parsed candidate,
     * null when the native side or the source check rejects it, or a Result.Failure.
     */
    public static Object normalizeCandidate(String sessionId, String target, double value, double confidence,
            Set<String> allowedSources) {
        Object normalized = GalnerioRustBridge.INSTANCE.normalize_sentinel_BWLJW6A(sessionId, target, value, confidence);
        if (normalized instanceof Result.Failure) {
            return normalized;
        }
        String candidate = (String) normalized;
        return candidate == null ? null : SignalParser.parseSignal(candidate, allowedSources);
    }

    /** Closes a native session; a failure is recorded and returned as true. */
    private static boolean closeSession(String origin, String sessionId) {
        Object closed = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(sessionId);
        if (closed instanceof Result.Failure) {
            GalnerioCrashVault.record(origin, ((Result.Failure) closed).exception, false);
            return true;
        }
        return false;
    }

    /** Ends a BLE scan once: removes the stop task, stops the scan and emits the result. */
    public static void finishBleScan(AtomicBoolean scanActive, GalnerioAndroidDiagnostics diagnostics,
            BluetoothLeScanner scanner, Ref.ObjectRef stopHandle, JSONObject result) {
        if (!scanActive.compareAndSet(true, false)) {
            return;
        }
        Runnable stop = (Runnable) stopHandle.element;
        if (stop != null) {
            diagnostics.handler.removeCallbacks(stop);
        }
        ScanCallback callback = diagnostics.bleScan;
        diagnostics.bleScan = null;
        diagnostics.bleScanner = null;
        diagnostics.bleScanActive = null;
        if (callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (Throwable failure) {
                GalnerioCrashVault.record("bluetooth.scan_stop", failure, false);
            }
        }
        diagnostics.emitEvent("galnerio:diagnostic", result, null);
    }

    /**
     * Ends a Wi-Fi Direct connect once: removes its poll and timeout tasks, releases the receiver
     * if one was stored, and emits the result.
     */
    public static void completeProbe(AtomicBoolean settled, GalnerioAndroidDiagnostics diagnostics,
            Ref.ObjectRef receiverRef, Ref.ObjectRef pollTaskRef, JSONObject result) {
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        Runnable poll = (Runnable) pollTaskRef.element;
        if (poll != null) {
            diagnostics.handler.removeCallbacks(poll);
        }
        diagnostics.releaseWifiOperation(settled);
        BroadcastReceiver receiver = (BroadcastReceiver) receiverRef.element;
        receiverRef.element = null;
        if (receiver != null) {
            diagnostics.unregister(receiver);
        }
        diagnostics.emitEvent("galnerio:diagnostic", result, null);
    }

    /**
     * Ends a significant-motion probe once: removes its timeout, cancels the trigger, closes the
     * native session and emits the result. A failed close turns an ok result into an error.
     */
    public static void finishSignificantMotion(AtomicBoolean settled, GalnerioAndroidDiagnostics diagnostics,
            String sessionId, String command, String requestId, long startedAt, String target,
            Ref.ObjectRef stopHandle, Sensor sensor, JSONObject result) {
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        Runnable stop = (Runnable) stopHandle.element;
        if (stop != null) {
            diagnostics.handler.removeCallbacks(stop);
        }
        TriggerEventListener listener = diagnostics.motionListeners.remove(sessionId);
        if (listener != null) {
            diagnostics.sensorManager.cancelTriggerSensor(listener, sensor);
        }
        if (closeSession("significant_motion.close_session", sessionId) && "ok".equals(result.optString("status"))) {
            result = buildResult(command, requestId, startedAt, "error", true, "not_required",
                    jsonOf("target", target), "SIGNIFICANT_MOTION_SESSION_CLOSE_FAILED");
        }
        diagnostics.emitEvent("galnerio:diagnostic", result, null);
    }

    private static JSONObject jsonOf(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- command entry

    public final String handleDiagnosticsCommand(String command, String paramsJson, String requestId) {
        long startedAt = System.currentTimeMillis();
        try {
            JSONObject params = paramsJson == null || paramsJson.trim().isEmpty() ? new JSONObject() : new JSONObject(paramsJson);
            return dispatchCommand(command, params, requestId, startedAt).toString();
        } catch (Exception failure) {
            GalnerioCrashVault.record("diagnostics.command", failure, false);
            String message = failure.getMessage();
            String code = message != null && ERROR_CODE_PATTERN.matcher(message).matches() ? message : "DIAGNOSTICS_COMMAND_FAILED";
            return buildResult(command, requestId, startedAt, "error", true, "unknown", new JSONObject(), code).toString();
        }
    }

    private JSONObject dispatchCommand(String command, JSONObject params, String requestId, long startedAt) throws Exception {
        switch (command) {
            case "run:diagnostics/notification":
                return postNotification(command, requestId, startedAt, params);
            case "run:diagnostics/alarm":
                return scheduleAlarm(command, requestId, startedAt, params);
            case "run:diagnostics/bluetooth/scan":
                return startBleScan(command, requestId, startedAt, params);
            case "run:diagnostics/bluetooth/pair":
                return startPairing(command, requestId, startedAt);
            case "run:diagnostics/wifi-direct/discover":
                return startWifiDiscovery(command, requestId, startedAt);
            case "run:diagnostics/wifi-direct/connect":
                return startWifiConnect(command, requestId, startedAt, params);
            case "run:diagnostics/nfc/listen":
                return startNfcListen(command, requestId, startedAt, params);
            case "run:diagnostics/device-admin/request":
                return requestDeviceAdmin(command, requestId, startedAt);
            case "run:screen/sleep":
                return sleepScreen(command, requestId, startedAt);
            case "run:diagnostics/input":
                return startInputProbe(command, requestId, startedAt, params);
            case "run:diagnostics/output":
                return runOutput(command, requestId, startedAt, params);
            case "run:diagnostics/sentinel/start":
            case "#always-armed":
                return startSentinel(command, requestId, startedAt, params);
            case "run:diagnostics/sentinel/stop":
                return stopSentinel(command, requestId, startedAt, params);
            case "#screenshot-listener":
                return startScreenshotListener(command, requestId, startedAt);
            case "#screenshot-listener-stop": {
                Object stopped = stopScreenshotListener();
                return buildResult(command, requestId, startedAt, stopped instanceof Result.Failure ? "error" : "ok", true,
                        "granted", jsonOf("enabled", false), stopped instanceof Result.Failure ? "SCREENSHOT_LISTENER_STOP_FAILED" : null);
            }
            default:
                break;
        }
        if (command.startsWith("pair:bluetooth") || command.startsWith("pair:ble")) {
            return startPairing(command, requestId, startedAt);
        }
        if (command.startsWith("connect:ble")) {
            return connectGatt(command, requestId, startedAt, params);
        }
        if (command.startsWith("disconnect:ble")) {
            return disconnectGatt(command, requestId, startedAt, params);
        }
        if (command.startsWith("connect:bluetooth")) {
            return connectSocket(command, requestId, startedAt, params);
        }
        if (command.startsWith("disconnect:bluetooth")) {
            return disconnectSocket(command, requestId, startedAt, params);
        }
        if (command.startsWith("pair:wifi") || command.startsWith("connect:wifi")) {
            return startWifiConnect(command, requestId, startedAt, params);
        }
        if (command.startsWith("disconnect:wifi")) {
            return disconnectWifi(command, requestId, startedAt);
        }
        return buildResult(command, requestId, startedAt, "error", false, "unknown", new JSONObject(), "UNSUPPORTED_DIAGNOSTICS_COMMAND");
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The first runtime permission of the list that is not granted, or null. */
    private String missingPermission(String... permissions) {
        for (String permission : permissions) {
            if (!granted(permission)) {
                return permission;
            }
        }
        return null;
    }

    private static JSONObject permissionRequired(String command, String requestId, long startedAt, String permission) {
        return buildResult(command, requestId, startedAt, "permission_required", true, "missing",
                jsonOf("permission", permission), "PERMISSION_REQUIRED");
    }

    private static JSONObject pending(String command, String requestId, long startedAt, String permissionState, JSONObject details) {
        return buildResult(command, requestId, startedAt, "pending", true, permissionState, details, null);
    }

    private static JSONObject unavailable(String command, String requestId, long startedAt, String permissionState, String code) {
        return buildResult(command, requestId, startedAt, "unavailable", true, permissionState, new JSONObject(), code);
    }

    /** A duration parameter in milliseconds, default when absent, clamped to min..max. */
    private static long durationParam(JSONObject params, String key, long fallback, long min, long max) {
        long value = params.optLong(key, fallback);
        return Math.max(min, Math.min(max, value));
    }

    // ---------------------------------------------------------------- notification and alarm

    private JSONObject postNotification(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        if (Build.VERSION.SDK_INT >= 33 && !granted("android.permission.POST_NOTIFICATIONS")) {
            return permissionRequired(command, requestId, startedAt, "android.permission.POST_NOTIFICATIONS");
        }
        JSONObject details = new JSONObject()
                .put("channel_id", "runtime_diagnostics_channel")
                .put("notification_id", requestId.hashCode())
                .put("title", params.optString("title", "Galnerio Runtime"))
                .put("text", params.optString("text", "Diagnostic notification"));
        // Posted from the main looper; the page gets the outcome as an event.
        handler.post(new DiagnosticTask(this, "galnerio:diagnostic",
                buildResult(command, requestId, startedAt, "ok", true, "granted", details, null), 1));
        return pending(command, requestId, startedAt, "granted", details);
    }

    private JSONObject scheduleAlarm(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        long delay = durationParam(params, "delay_ms", 5000L, 1000L, 86_400_000L);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, GalnerioDiagnosticAlarmReceiver.class).putExtra("request_id", requestId);
        PendingIntent operation = PendingIntent.getBroadcast(context, requestId.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAt = System.currentTimeMillis() + delay;
        boolean exact = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms();
        if (exact) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
        return buildResult(command, requestId, startedAt, "ok", true, exact ? "granted" : "missing",
                new JSONObject().put("scheduled_at", triggerAt).put("delay_ms", delay).put("exact", exact), null);
    }

    // ---------------------------------------------------------------- Bluetooth

    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    private JSONObject startBleScan(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        String missing = Build.VERSION.SDK_INT >= 31
                ? missingPermission("android.permission.BLUETOOTH_SCAN")
                : missingPermission("android.permission.ACCESS_FINE_LOCATION");
        if (missing != null) {
            return permissionRequired(command, requestId, startedAt, missing);
        }
        BluetoothAdapter adapter = bluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return unavailable(command, requestId, startedAt, "granted", "BLUETOOTH_UNAVAILABLE");
        }
        if (bleScanActive != null && bleScanActive.get()) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", new JSONObject(), "BLE_SCAN_ALREADY_ACTIVE");
        }
        long timeoutMs = durationParam(params, "timeout_ms", 8000L, 1000L, 30_000L);
        LinkedHashMap<String, JSONObject> results = new LinkedHashMap<>();
        AtomicBoolean scanActive = new AtomicBoolean(true);
        Ref.ObjectRef stopHandle = new Ref.ObjectRef();
        // The callback's only use of its time slot is as the error result's started_at.
        BleScanCallback callback = new BleScanCallback(results, this, command, requestId, startedAt, scanActive, scanner, stopHandle);
        ScanOrSocketTimeoutTask stop = new ScanOrSocketTimeoutTask(this, command, requestId, startedAt, timeoutMs, results,
                scanActive, scanner, stopHandle);
        stopHandle.element = stop;
        bleScan = callback;
        bleScanner = scanner;
        bleScanActive = scanActive;
        try {
            scanner.startScan(callback);
        } catch (RuntimeException failure) {
            bleScan = null;
            bleScanner = null;
            bleScanActive = null;
            throw failure;
        }
        handler.postDelayed(stop, timeoutMs);
        return pending(command, requestId, startedAt, "granted", new JSONObject().put("timeout_ms", timeoutMs));
    }

    private JSONObject startPairing(String command, String requestId, long startedAt) throws JSONException {
        if (Build.VERSION.SDK_INT >= 31 && !granted("android.permission.BLUETOOTH_CONNECT")) {
            return permissionRequired(command, requestId, startedAt, "android.permission.BLUETOOTH_CONNECT");
        }
        CompanionDeviceManager manager = Build.VERSION.SDK_INT >= 26
                ? context.getSystemService(CompanionDeviceManager.class) : null;
        if (manager == null) {
            return unavailable(command, requestId, startedAt, "granted", "BLUETOOTH_PAIRING_UNAVAILABLE");
        }
        if (pairingRequestId != null) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", new JSONObject(), "BLUETOOTH_PAIRING_ALREADY_ACTIVE");
        }
        AssociationRequest request = AndroidObjects.newAssociationRequestBuilder()
                .addDeviceFilter(AndroidObjects.newBluetoothDeviceFilterBuilder().build())
                .setSingleDevice(false)
                .build();
        pairingRequestId = requestId;
        pairingSection = command;
        pairingStartedAt = startedAt;
        pairingFinished = new AtomicBoolean(false);
        pairingChooserLaunched = false;
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                manager.associate(request, activity.getMainExecutor(), new BluetoothPairAssociationCallback(this, requestId, startedAt, command));
            } else {
                manager.associate(request, new BluetoothPairDeviceCallback(this, requestId, startedAt, command), handler);
            }
        } catch (RuntimeException failure) {
            pairingRequestId = null;
            pairingSection = null;
            pairingFinished = null;
            throw failure;
        }
        pairingTimeout = new PendingRequestTask(this, requestId, command, startedAt, 0);
        handler.postDelayed(pairingTimeout, 60_000L);
        return pending(command, requestId, startedAt, "granted", new JSONObject().put("flow", "companion_device_manager"));
    }

    /** Emits a pairing result once, only for the pairing request still pending. */
    public final void recordPairingResult(String requestId, JSONObject result) {
        AtomicBoolean finished = pairingFinished;
        if (!Objects.equals(pairingRequestId, requestId) || finished == null || !finished.compareAndSet(false, true)) {
            return;
        }
        if (pairingTimeout != null) {
            handler.removeCallbacks(pairingTimeout);
        }
        pairingTimeout = null;
        pairingRequestId = null;
        pairingSection = null;
        pairingStartedAt = 0L;
        pairingChooserLaunched = false;
        emitEvent("galnerio:diagnostic", result, null);
    }

    /** The raw address of a connect or disconnect command, from params "address". */
    private static String addressParam(JSONObject params) {
        String address = params.optString("address").trim().toUpperCase(Locale.ROOT);
        if (!ADDRESS_PATTERN.matcher(address).matches()) {
            throw new IllegalArgumentException("BLUETOOTH_ADDRESS_INVALID");
        }
        return address;
    }

    private JSONObject connectGatt(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        if (Build.VERSION.SDK_INT >= 31 && !granted("android.permission.BLUETOOTH_CONNECT")) {
            return permissionRequired(command, requestId, startedAt, "android.permission.BLUETOOTH_CONNECT");
        }
        String address = addressParam(params);
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return unavailable(command, requestId, startedAt, "granted", "BLUETOOTH_UNAVAILABLE");
        }
        if (settledByAddress.containsKey(address) || connectedGatts.containsKey(address)) {
            return buildResult(command, requestId, startedAt, "error", true, "granted",
                    jsonOf("address_hash", hashAddress(address)), "BLE_GATT_ALREADY_ACTIVE");
        }
        long timeoutMs = durationParam(params, "timeout_ms", 15_000L, 1000L, 60_000L);
        AtomicBoolean settled = new AtomicBoolean(false);
        settledByAddress.put(address, settled);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt = device.connectGatt(context, false, new BleConnectCallback(settled, this, address, command, requestId, startedAt),
                BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            settledByAddress.remove(address, settled);
            return buildResult(command, requestId, startedAt, "error", true, "granted",
                    jsonOf("address_hash", hashAddress(address)), "BLE_GATT_CONNECTION_FAILED");
        }
        // A callback that already settled the attempt has nothing left for the map to track.
        if (!settled.get()) {
            pendingGatts.put(address, gatt);
        }
        handler.postDelayed(new ConnectionTimeoutTask(settled, this, address, gatt, command, requestId, startedAt, timeoutMs), timeoutMs);
        return pending(command, requestId, startedAt, "granted",
                new JSONObject().put("transport", "ble_gatt").put("address_hash", hashAddress(address)).put("timeout_ms", timeoutMs));
    }

    private JSONObject disconnectGatt(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        String address = addressParam(params);
        AtomicBoolean settled = settledByAddress.remove(address);
        if (settled != null) {
            settled.set(true);
        }
        BluetoothGatt gatt = connectedGatts.remove(address);
        BluetoothGatt pendingGatt = pendingGatts.remove(address);
        if (gatt == null) {
            gatt = pendingGatt;
        }
        JSONObject details = new JSONObject().put("transport", "ble_gatt").put("state", "disconnected")
                .put("address_hash", hashAddress(address));
        if (gatt == null) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", details, "BLE_GATT_NOT_CONNECTED");
        }
        closeGatt(gatt);
        return buildResult(command, requestId, startedAt, "ok", true, "granted", details, null);
    }

    private static void closeGatt(BluetoothGatt gatt) {
        try {
            gatt.disconnect();
        } catch (Throwable ignored) {
            // close still runs.
        }
        try {
            gatt.close();
        } catch (Throwable ignored) {
            // Nothing else holds this GATT.
        }
    }

    private JSONObject connectSocket(String command, String requestId, long startedAt, JSONObject params) throws Exception {
        if (Build.VERSION.SDK_INT >= 31 && !granted("android.permission.BLUETOOTH_CONNECT")) {
            return permissionRequired(command, requestId, startedAt, "android.permission.BLUETOOTH_CONNECT");
        }
        String address = addressParam(params);
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return unavailable(command, requestId, startedAt, "granted", "BLUETOOTH_UNAVAILABLE");
        }
        if (pendingConnects.containsKey(address) || connectedSockets.containsKey(address)) {
            return buildResult(command, requestId, startedAt, "error", true, "granted",
                    jsonOf("address_hash", hashAddress(address)), "BLUETOOTH_CONNECTION_ALREADY_ACTIVE");
        }
        String uuidText = params.optString("service_uuid");
        UUID serviceUuid = uuidText.isEmpty() ? SERIAL_PORT_UUID : UUID.fromString(uuidText);
        long timeoutMs = durationParam(params, "timeout_ms", 15_000L, 1000L, 60_000L);
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(serviceUuid);
        AtomicBoolean claimed = new AtomicBoolean(false);
        pendingConnects.put(address, claimed);
        pendingSockets.put(address, socket);
        handler.postDelayed(new ScanOrSocketTimeoutTask(claimed, this, address, socket, command, requestId, startedAt, serviceUuid, timeoutMs), timeoutMs);
        // connect() blocks, so it runs on its own thread.
        new Thread(new DiagnosticConnectTask(adapter, socket, claimed, this, address, command, requestId, startedAt, serviceUuid),
                "galnerio-bluetooth-connect").start();
        return pending(command, requestId, startedAt, "granted", new JSONObject().put("transport", "rfcomm")
                .put("address_hash", hashAddress(address)).put("service_uuid", serviceUuid.toString()).put("timeout_ms", timeoutMs));
    }

    private JSONObject disconnectSocket(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        String address = addressParam(params);
        AtomicBoolean claimed = pendingConnects.remove(address);
        if (claimed != null) {
            claimed.set(true);
        }
        BluetoothSocket socket = connectedSockets.remove(address);
        BluetoothSocket pendingSocket = pendingSockets.remove(address);
        if (socket == null) {
            socket = pendingSocket;
        }
        JSONObject details = new JSONObject().put("transport", "rfcomm").put("state", "disconnected")
                .put("address_hash", hashAddress(address));
        if (socket == null) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", details, "BLUETOOTH_NOT_CONNECTED");
        }
        try {
            socket.close();
        } catch (Throwable failure) {
            GalnerioCrashVault.record("bluetooth.disconnect", failure, false);
            return buildResult(command, requestId, startedAt, "error", true, "granted", details, "BLUETOOTH_DISCONNECT_FAILED");
        }
        return buildResult(command, requestId, startedAt, "ok", true, "granted", details, null);
    }

    // ---------------------------------------------------------------- Wi-Fi Direct

    private String wifiPermissionMissing() {
        return Build.VERSION.SDK_INT >= 33
                ? missingPermission("android.permission.NEARBY_WIFI_DEVICES")
                : missingPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    /** The P2P manager and a channel, created once; WorkDataHolder drops a lost channel. */
    private WifiP2pManager.Channel wifiChannel() {
        if (p2pManager == null) {
            p2pManager = context.getSystemService(WifiP2pManager.class);
        }
        if (p2pManager != null && p2pChannel == null) {
            p2pChannel = p2pManager.initialize(context, Looper.getMainLooper(), new WorkDataHolder(this));
        }
        return p2pManager == null ? null : p2pChannel;
    }

    /** Stops the current Wi-Fi Direct operation's flag and tasks before another one starts. */
    private void cancelWifiOperation() {
        AtomicBoolean current = disposed;
        if (current != null) {
            current.set(true);
        }
        releaseWifiOperation(current);
        if (wifiReceiver != null) {
            unregister(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /** Clears the current operation's tasks if the flag still belongs to it. */
    private void releaseWifiOperation(AtomicBoolean flag) {
        if (flag == null || disposed != flag) {
            return;
        }
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
        }
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        disposed = null;
        pendingTimeout = null;
        pendingRunnable = null;
    }

    private void unregister(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable failure) {
            GalnerioCrashVault.record("diagnostics.receiver.dispose", failure, false);
        }
    }

    private JSONObject startWifiDiscovery(String command, String requestId, long startedAt) throws JSONException {
        String missing = wifiPermissionMissing();
        if (missing != null) {
            return permissionRequired(command, requestId, startedAt, missing);
        }
        WifiP2pManager.Channel channel = wifiChannel();
        if (channel == null) {
            return unavailable(command, requestId, startedAt, "granted", "WIFI_DIRECT_UNAVAILABLE");
        }
        cancelWifiOperation();
        AtomicBoolean stopped = new AtomicBoolean(false);
        Ref.ObjectRef receiverHolder = new Ref.ObjectRef();
        WifiDirectPeerQuery query = new WifiDirectPeerQuery(stopped, new AtomicBoolean(false), this, command, requestId, startedAt,
                p2pManager, channel, receiverHolder);
        WifiDirectPeersReceiver receiver = new WifiDirectPeersReceiver(query);
        receiverHolder.element = receiver;
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        wifiReceiver = receiver;
        disposed = stopped;
        // Without a peers-changed broadcast the list is queried after 5 s anyway; the query then
        // gives the peer callback 2 s more.
        pendingRunnable = new TaskRunnable(2, query);
        handler.postDelayed(pendingRunnable, 5000L);
        p2pManager.discoverPeers(channel, new WifiDirectDiscoverListener(this, receiverHolder, stopped, command, requestId, startedAt));
        return pending(command, requestId, startedAt, "granted", new JSONObject().put("timeout_ms", 7000L));
    }

    /** Ends a discovery once: releases its receiver and tasks, stops discovery and emits. */
    public final void completePeerQuery(BroadcastReceiver receiver, AtomicBoolean stopped, JSONObject result) {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        releaseWifiOperation(stopped);
        if (receiver != null) {
            unregister(receiver);
            if (wifiReceiver == receiver) {
                wifiReceiver = null;
            }
        }
        if (p2pManager != null && p2pChannel != null) {
            p2pManager.stopPeerDiscovery(p2pChannel, null);
        }
        emitEvent("galnerio:diagnostic", result, null);
    }

    private JSONObject startWifiConnect(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        String missing = wifiPermissionMissing();
        if (missing != null) {
            return permissionRequired(command, requestId, startedAt, missing);
        }
        WifiP2pManager.Channel channel = wifiChannel();
        if (channel == null) {
            return unavailable(command, requestId, startedAt, "granted", "WIFI_DIRECT_UNAVAILABLE");
        }
        String peerId = params.optString("peer_id");
        String address = peers.get(peerId);
        if (address == null) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", jsonOf("peer_id", peerId), "WIFI_DIRECT_PEER_UNKNOWN");
        }
        cancelWifiOperation();
        long timeoutMs = durationParam(params, "timeout_ms", 30_000L, 5000L, 120_000L);
        String addressHash = hashAddress(address);
        AtomicBoolean settled = new AtomicBoolean(false);
        Ref.ObjectRef receiverRef = new Ref.ObjectRef();
        Ref.ObjectRef pollRef = new Ref.ObjectRef();
        connectSequence++;
        pollRef.element = new WifiP2pConnectionInfoTask(settled, p2pManager, channel, this, command, requestId, startedAt, peerId,
                addressHash, connectSequence, pollRef, receiverRef);
        DiagnosticConnectTask timeout = new DiagnosticConnectTask(startedAt, this, receiverRef, pollRef, command, requestId, peerId,
                addressHash, settled);
        disposed = settled;
        pendingTimeout = timeout;
        pendingRunnable = (Runnable) pollRef.element;
        handler.postDelayed(timeout, timeoutMs);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        p2pManager.connect(channel, config, new WifiDirectConnectListener(startedAt, this, pollRef, receiverRef, command, requestId,
                peerId, addressHash, settled));
        return pending(command, requestId, startedAt, "granted", new JSONObject().put("peer_id", peerId)
                .put("device_address_hash", addressHash).put("timeout_ms", timeoutMs));
    }

    private JSONObject disconnectWifi(String command, String requestId, long startedAt) {
        WifiP2pManager.Channel channel = wifiChannel();
        if (channel == null) {
            return unavailable(command, requestId, startedAt, "granted", "WIFI_DIRECT_UNAVAILABLE");
        }
        cancelWifiOperation();
        p2pManager.removeGroup(channel, null);
        return buildResult(command, requestId, startedAt, "ok", true, "granted", jsonOf("state", "disconnect_requested"), null);
    }

    // ---------------------------------------------------------------- NFC

    private JSONObject startNfcListen(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            return unavailable(command, requestId, startedAt, "not_required", "NFC_UNAVAILABLE");
        }
        if (!adapter.isEnabled()) {
            return unavailable(command, requestId, startedAt, "missing", "NFC_DISABLED");
        }
        Object previous = disposeNfcListener();
        if (previous instanceof Result.Failure) {
            GalnerioCrashVault.record("nfc_listener.replace", ((Result.Failure) previous).exception, false);
        }
        String sessionKey = "nfc_listen_" + UUID.randomUUID();
        Object opened = GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A(sessionKey);
        if (opened instanceof Result.Failure) {
            return buildResult(command, requestId, startedAt, "error", true, "not_required", new JSONObject(), "NFC_SESSION_OPEN_FAILED");
        }
        long timeoutMs = durationParam(params, "timeout_ms", 15_000L, 1000L, 120_000L);
        nfcListenSession = sessionKey;
        NfcCleanupCallback end = new NfcCleanupCallback(new Ref.BooleanRef(), this, command, requestId, startedAt);
        nfcListenEnd = end;
        // Reader mode needs the resumed activity, so it starts from the main looper.
        handler.post(new ConnectionTimeoutTask(adapter, this, end, command, requestId, startedAt, timeoutMs, sessionKey));
        return pending(command, requestId, startedAt, "not_required", new JSONObject().put("timeout_ms", timeoutMs));
    }

    /** Ends the NFC listen: reader mode off and its native session closed. Unit or Result.Failure. */
    public final Object disposeNfcListener() {
        String sessionKey = nfcListenSession;
        NfcCleanupCallback end = nfcListenEnd;
        nfcListenSession = null;
        nfcListenEnd = null;
        // A listen ended here reports nothing more, so its late timeout cannot end a newer one.
        if (end != null) {
            end.guard.element = true;
        }
        if (sessionKey == null) {
            return Unit.INSTANCE;
        }
        Throwable failure = null;
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter != null) {
                adapter.disableReaderMode(activity);
            }
        } catch (Throwable error) {
            failure = error;
        }
        Object closed = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(sessionKey);
        if (closed instanceof Result.Failure) {
            if (failure == null) {
                failure = ((Result.Failure) closed).exception;
            } else {
                failure.addSuppressed(((Result.Failure) closed).exception);
            }
        }
        return failure == null ? Unit.INSTANCE : ResultKt.createFailure(failure);
    }

    /** Stops the NFC sentinel reader and forgets its request. Unit or Result.Failure. */
    public final Object stopReader() {
        DispatchRunnable readyTask = nfcReadyTask;
        nfcReadyTask = null;
        if (readyTask != null) {
            handler.removeCallbacks(readyTask);
        }
        boolean active = requestId != null;
        requestId = null;
        command = null;
        startedAt = 0L;
        nfcKey = null;
        if (!active) {
            return Unit.INSTANCE;
        }
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter != null) {
                adapter.disableReaderMode(activity);
            }
            return Unit.INSTANCE;
        } catch (Throwable failure) {
            return ResultKt.createFailure(failure);
        }
    }

    /** Ends a failed NFC sentinel: reader and service target stopped, an error event emitted. */
    public final void reportFailure(String command, String requestId, long startedAt, String code) {
        Object stopped = stopReader();
        if (stopped instanceof Result.Failure) {
            GalnerioCrashVault.record("nfc_sentinel.stop_reader", ((Result.Failure) stopped).exception, false);
        }
        List<String> targets = new ArrayList<>();
        targets.add("nfc");
        Object serviceStopped = stopService(targets, false, requestId, command, false);
        if (serviceStopped instanceof Result.Failure) {
            GalnerioCrashVault.record("nfc_sentinel.stop_service", ((Result.Failure) serviceStopped).exception, false);
        }
        emitEvent("galnerio:diagnostic", buildResult(command, requestId, startedAt, "error", true, "not_required",
                jsonOf("target", "nfc"), code), null);
    }

    // ---------------------------------------------------------------- sentinel service

    /** Sends SENTINEL_STOP for the targets. Unit or Result.Failure. */
    public final Object stopService(List<String> targets, boolean persistent, String requestId, String command, boolean acknowledge) {
        try {
            Intent intent = new Intent(context, GalnerioAlwaysArmedService.class)
                    .setAction("com.galnerio.client.SENTINEL_STOP")
                    .putExtra("targets", String.join(",", targets))
                    .putExtra("persistent", persistent)
                    .putExtra("request_id", requestId)
                    .putExtra("source_command", command)
                    .putExtra("acknowledge_command", acknowledge);
            context.startService(intent);
            return Unit.INSTANCE;
        } catch (Throwable failure) {
            return ResultKt.createFailure(failure);
        }
    }

    /** Targets from params "targets", a JSON array or a comma-separated string. */
    private static List<String> targetsParam(JSONObject params) {
        List<String> targets = new ArrayList<>();
        JSONArray array = params.optJSONArray("targets");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String target = array.optString(i).trim();
                if (!target.isEmpty()) targets.add(target);
            }
            return targets;
        }
        for (String part : params.optString("targets").split(",", -1)) {
            String target = part.trim();
            if (!target.isEmpty()) targets.add(target);
        }
        return targets;
    }

    private JSONObject startSentinel(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        List<String> targets = targetsParam(params);
        boolean persistent = params.optBoolean("persistent", command.equals("#always-armed"));
        String rustSessionId = "diagnostics_" + UUID.randomUUID();
        NfcAdapter adapter = null;
        if (targets.contains("nfc")) {
            adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter == null || !adapter.isEnabled()) {
                return unavailable(command, requestId, startedAt, "missing", adapter == null ? "NFC_UNAVAILABLE" : "NFC_DISABLED");
            }
        }
        Intent intent = new Intent(context, GalnerioAlwaysArmedService.class)
                .setAction("com.galnerio.client.SENTINEL_START")
                .putExtra("targets", String.join(",", targets))
                .putExtra("request_id", requestId)
                .putExtra("source_command", command)
                .putExtra("persistent", persistent)
                .putExtra("rust_session_id", rustSessionId);
        if (params.has("timeout_ms")) {
            intent.putExtra("timeout_ms", params.getLong("timeout_ms"));
        }
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Throwable failure) {
            GalnerioCrashVault.record("sentinel.start", failure, false);
            return buildResult(command, requestId, startedAt, "error", true, "granted", new JSONObject(), "SENTINEL_START_FAILED");
        }
        if (adapter != null) {
            // The reader runs in this activity; the service learns it is ready from the task.
            Object previous = stopReader();
            if (previous instanceof Result.Failure) {
                GalnerioCrashVault.record("nfc_sentinel.replace", ((Result.Failure) previous).exception, false);
            }
            this.requestId = requestId;
            this.command = command;
            this.startedAt = startedAt;
            this.nfcKey = rustSessionId;
            this.outputEnabled = params.optBoolean("output_message", false);
            this.lowPowerMode = params.optBoolean("low_power", false);
            handler.post(new NfcSentinelStartTask(adapter, this, command, requestId, startedAt, params.optLong("timeout_ms", 60_000L)));
        }
        JSONArray requested = new JSONArray();
        for (String target : targets) requested.put(target);
        return pending(command, requestId, startedAt, "granted", new JSONObject().put("requested_targets", requested)
                .put("persistent", persistent));
    }

    private JSONObject stopSentinel(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        List<String> targets = targetsParam(params);
        if (targets.contains("nfc") || targets.isEmpty()) {
            Object stopped = stopReader();
            if (stopped instanceof Result.Failure) {
                GalnerioCrashVault.record("nfc_sentinel.stop_reader", ((Result.Failure) stopped).exception, false);
            }
        }
        Object sent = stopService(targets, params.optBoolean("persistent", false), requestId, command, true);
        if (sent instanceof Result.Failure) {
            GalnerioCrashVault.record("sentinel.stop", ((Result.Failure) sent).exception, false);
            return buildResult(command, requestId, startedAt, "error", true, "not_required", new JSONObject(), "SENTINEL_SERVICE_STOP_FAILED");
        }
        return pending(command, requestId, startedAt, "not_required", new JSONObject().put("sentinels", sentinelStatus()));
    }

    /** The sentinel targets as TargetRegistry knows them. */
    public final Object sentinelStatus() {
        try {
            return new JSONObject()
                    .put("active_targets", new JSONArray(TargetRegistry.getActiveTargets()))
                    .put("starting_targets", new JSONArray(TargetRegistry.getStartingTargets()))
                    .put("cleanup_targets", new JSONArray(TargetRegistry.getCleanupTargets()))
                    .put("nfc_reader_active", requestId != null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- device admin

    private ComponentName adminComponent() {
        return new ComponentName(context, GalnerioDeviceAdminReceiver.class);
    }

    public final boolean isDeviceAdminActive() {
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        return policy != null && policy.isAdminActive(adminComponent());
    }

    private JSONObject requestDeviceAdmin(String command, String requestId, long startedAt) throws JSONException {
        if (isDeviceAdminActive()) {
            return buildResult(command, requestId, startedAt, "ok", true, "granted", jsonOf("device_admin_active", true), null);
        }
        if (adminRequestId != null) {
            return buildResult(command, requestId, startedAt, "error", true, "missing", new JSONObject(), "DEVICE_ADMIN_REQUEST_ALREADY_ACTIVE");
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent());
        adminRequestId = requestId;
        adminSection = command;
        adminStartedAt = startedAt;
        try {
            activity.startActivityForResult(intent, 7732);
        } catch (Throwable failure) {
            adminRequestId = null;
            adminSection = null;
            GalnerioCrashVault.record("device_admin.request", failure, false);
            return buildResult(command, requestId, startedAt, "error", true, "missing", new JSONObject(), "DEVICE_ADMIN_REQUEST_FAILED");
        }
        adminTimeout = new PendingRequestTask(this, requestId, command, startedAt, 1);
        handler.postDelayed(adminTimeout, 60_000L);
        return pending(command, requestId, startedAt, "missing", jsonOf("device_admin_active", false));
    }

    /** Emits the device-admin result once, only for the request still pending. */
    public final void recordAdminResult(String requestId, JSONObject result) {
        if (!Objects.equals(adminRequestId, requestId)) {
            return;
        }
        if (adminTimeout != null) {
            handler.removeCallbacks(adminTimeout);
        }
        adminTimeout = null;
        adminRequestId = null;
        adminSection = null;
        adminStartedAt = 0L;
        emitEvent("galnerio:diagnostic", result, null);
    }

    private JSONObject sleepScreen(String command, String requestId, long startedAt) {
        if (!isDeviceAdminActive()) {
            return buildResult(command, requestId, startedAt, "permission_required", true, "missing",
                    jsonOf("device_admin_active", false), "DEVICE_ADMIN_NOT_GRANTED");
        }
        context.getSystemService(DevicePolicyManager.class).lockNow();
        return buildResult(command, requestId, startedAt, "ok", true, "granted", jsonOf("locked", true), null);
    }

    // ---------------------------------------------------------------- input probes

    private JSONObject startInputProbe(String command, String requestId, long startedAt, JSONObject params) throws Exception {
        String target = params.optString("target");
        switch (target) {
            case "keyboard":
            case "touch": {
                InputProbe probe = new InputProbe(command, requestId, startedAt, new AtomicBoolean(false));
                InputProbe previous = inputProbes.put(target, probe);
                if (previous != null) {
                    previous.cancelled.set(true);
                }
                Runnable previousTimeout = timeoutTasks.remove(target);
                if (previousTimeout != null) {
                    handler.removeCallbacks(previousTimeout);
                }
                AskTask timeout = new AskTask(this, target, probe, command, requestId, startedAt);
                timeoutTasks.put(target, timeout);
                handler.postDelayed(timeout, 10_000L);
                return pending(command, requestId, startedAt, "not_required",
                        new JSONObject().put("target", target).put("timeout_ms", 10_000L));
            }
            case "camera":
                return startCameraProbe(command, requestId, startedAt);
            case "microphone": {
                if (!granted("android.permission.RECORD_AUDIO")) {
                    return permissionRequired(command, requestId, startedAt, "android.permission.RECORD_AUDIO");
                }
                String sessionId = "microphone_probe_" + UUID.randomUUID();
                if (GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A(sessionId) instanceof Result.Failure) {
                    return buildResult(command, requestId, startedAt, "error", true, "granted", jsonOf("target", target),
                            "MICROPHONE_PROBE_SESSION_OPEN_FAILED");
                }
                // The recording blocks for about 700 ms, so it runs on its own thread.
                new Thread(new MicrophoneProbeTask(this, sessionId, command, requestId, startedAt), "galnerio-microphone-probe").start();
                return pending(command, requestId, startedAt, "granted", jsonOf("target", target));
            }
            case "gyro":
            case "accelerometer":
            case "rotation_vector":
                return startSensorProbe(command, requestId, startedAt, target);
            case "significant_motion":
                return startSignificantMotionProbe(command, requestId, startedAt, target);
            default:
                return buildResult(command, requestId, startedAt, "error", false, "unknown", jsonOf("target", target), "INPUT_TARGET_UNKNOWN");
        }
    }

    /** Emits an input probe's result once, only while the probe is still the active one. */
    public final void recordInputEvent(String target, InputProbe probe, JSONObject result) {
        if (!inputProbes.remove(target, probe) || !probe.cancelled.compareAndSet(false, true)) {
            return;
        }
        Runnable timeout = timeoutTasks.remove(target);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        emitEvent("galnerio:diagnostic", result, null);
    }

    private JSONObject startCameraProbe(String command, String requestId, long startedAt) throws Exception {
        if (!granted("android.permission.CAMERA")) {
            return permissionRequired(command, requestId, startedAt, "android.permission.CAMERA");
        }
        if (cameraProbe != null) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", jsonOf("target", "camera"),
                    "CAMERA_PROBE_ALREADY_ACTIVE");
        }
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        String[] cameraIds = cameraManager.getCameraIdList();
        String sessionId = "camera_probe_" + UUID.randomUUID();
        if (GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A(sessionId) instanceof Result.Failure) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", jsonOf("target", "camera"),
                    "CAMERA_PROBE_SESSION_OPEN_FAILED");
        }
        Ref.ObjectRef probeHolder = new Ref.ObjectRef();
        Function1 onError = failure -> {
            GalnerioCrashVault.record("camera_probe.resource", (Throwable) failure, false);
            return Unit.INSTANCE;
        };
        GalnerioCameraFrameProbe probe;
        try {
            probe = GalnerioCameraFrameProbe.Companion.create(cameraManager, handler,
                    new OverlayEventHandler(this, probeHolder, sessionId, cameraIds, command, requestId, startedAt), onError);
        } catch (Exception failure) {
            closeSession("camera_probe.close_session", sessionId);
            throw failure;
        }
        if (probe == null) {
            closeSession("camera_probe.close_session", sessionId);
            return unavailable(command, requestId, startedAt, "granted", "CAMERA_PROBE_UNAVAILABLE");
        }
        probeHolder.element = probe;
        cameraProbe = probe;
        sentinelSessionId = sessionId;
        // The reader exists before the camera opens; its frames end the probe on handler.
        ImageReader reader = ImageReader.newInstance(probe.width, probe.height, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(new ImageAvailableHandler(2, probe), handler);
        probe.image_reader = reader;
        handler.postDelayed(probe.timeout_runnable, 5000L);
        try {
            cameraManager.openCamera(probe.camera_id, probe.camera_state_callback, handler);
        } catch (Exception failure) {
            onError.invoke(failure);
            probe.finish(new GalnerioCameraFrameProbe.Outcome(false, probe.width, probe.height, ImageFormat.YUV_420_888,
                    "CAMERA_PROBE_OPEN_FAILED", 16));
        }
        return pending(command, requestId, startedAt, "granted", jsonOf("target", "camera"));
    }

    private static int sensorType(String target) {
        switch (target) {
            case "gyro":
                return Sensor.TYPE_GYROSCOPE;
            case "accelerometer":
                return Sensor.TYPE_ACCELEROMETER;
            default:
                return Sensor.TYPE_ROTATION_VECTOR;
        }
    }

    private JSONObject startSensorProbe(String command, String requestId, long startedAt, String target) {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(sensorType(target));
        if (sensor == null) {
            return unavailable(command, requestId, startedAt, "not_required", "SENSOR_UNAVAILABLE");
        }
        String sessionId = "sensor_probe_" + UUID.randomUUID();
        if (GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A(sessionId) instanceof Result.Failure) {
            return buildResult(command, requestId, startedAt, "error", true, "not_required", jsonOf("target", target),
                    "SENSOR_PROBE_SESSION_OPEN_FAILED");
        }
        Ref.IntRef samples = new Ref.IntRef();
        Ref.DoubleRef maxDelta = new Ref.DoubleRef();
        Ref.ObjectRef listenerHolder = new Ref.ObjectRef();
        SensorProbeListener listener = new SensorProbeListener(samples, target, new Ref.ObjectRef(), maxDelta);
        listenerHolder.element = listener;
        SensorProbeTask end = new SensorProbeTask(this, listenerHolder, target, samples, sessionId, maxDelta, command, requestId,
                startedAt, sensor);
        sensorProbes.put(sessionId, end);
        if (!sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME, handler)) {
            sensorProbes.remove(sessionId);
            closeSession("sensor_probe.close_session", sessionId);
            return buildResult(command, requestId, startedAt, "error", true, "not_required", jsonOf("target", target),
                    "SENSOR_PROBE_REGISTER_FAILED");
        }
        // Only a probe still listed ends normally; stopSensorProbes takes the others.
        handler.postDelayed(() -> {
            if (sensorProbes.remove(sessionId, end)) {
                end.run();
            }
        }, 1500L);
        return pending(command, requestId, startedAt, "not_required", jsonOf("target", target));
    }

    private JSONObject startSignificantMotionProbe(String command, String requestId, long startedAt, String target) {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (sensor == null) {
            return unavailable(command, requestId, startedAt, "not_required", "SIGNIFICANT_MOTION_UNAVAILABLE");
        }
        String sessionId = "significant_motion_probe_" + UUID.randomUUID();
        if (GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A(sessionId) instanceof Result.Failure) {
            return buildResult(command, requestId, startedAt, "error", true, "not_required", jsonOf("target", target),
                    "SIGNIFICANT_MOTION_SESSION_OPEN_FAILED");
        }
        AtomicBoolean settled = new AtomicBoolean(false);
        Ref.ObjectRef stopHandle = new Ref.ObjectRef();
        SignificantMotionProbeListener listener = new SignificantMotionProbeListener(startedAt, sensor, this, stopHandle, sessionId,
                command, requestId, target, settled);
        DiagnosticConnectTask timeout = new DiagnosticConnectTask(startedAt, sensor, this, stopHandle, command, requestId, target,
                sessionId, settled);
        stopHandle.element = timeout;
        motionListeners.put(sessionId, listener);
        if (!sensorManager.requestTriggerSensor(listener, sensor)) {
            motionListeners.remove(sessionId);
            closeSession("significant_motion.close_session", sessionId);
            return buildResult(command, requestId, startedAt, "error", true, "not_required", jsonOf("target", target),
                    "SIGNIFICANT_MOTION_REQUEST_FAILED");
        }
        handler.postDelayed(timeout, 1200L);
        return pending(command, requestId, startedAt, "not_required", jsonOf("target", target));
    }

    // ---------------------------------------------------------------- output

    private JSONObject runOutput(String command, String requestId, long startedAt, JSONObject params) throws JSONException {
        String target = params.optString("target");
        switch (target) {
            case "vibration": {
                Vibrator vibrator = context.getSystemService(Vibrator.class);
                if (vibrator == null || !vibrator.hasVibrator()) {
                    return unavailable(command, requestId, startedAt, "not_required", "VIBRATION_UNAVAILABLE");
                }
                long durationMs = durationParam(params, "duration_ms", 200L, 10L, 2000L);
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(durationMs);
                }
                return buildResult(command, requestId, startedAt, "ok", true, "not_required",
                        new JSONObject().put("target", target).put("duration_ms", durationMs), null);
            }
            case "haptic": {
                boolean performed = webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return buildResult(command, requestId, startedAt, performed ? "ok" : "unavailable", true, "not_required",
                        new JSONObject().put("target", target).put("performed", performed), performed ? null : "HAPTIC_UNAVAILABLE");
            }
            case "sound": {
                long durationMs = durationParam(params, "duration_ms", 200L, 50L, 2000L);
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, (int) durationMs);
                // Released once the tone is over.
                handler.postDelayed(new TaskRunnable(3, tone), durationMs + 200L);
                return buildResult(command, requestId, startedAt, "ok", true, "not_required",
                        new JSONObject().put("target", target).put("duration_ms", durationMs), null);
            }
            case "message": {
                JSONObject message = new JSONObject()
                        .put("module", "output_message")
                        .put("text", params.optString("text"))
                        .put("style", "sand_wind_black")
                        .put("persists_content", false)
                        .put("display_mode", params.optBoolean("low_power", false) ? "low_power_notification" : "in_app_panel")
                        .put("screen_wake", false);
                showOutputMessage(message);
                return buildResult(command, requestId, startedAt, "ok", true, "not_required",
                        new JSONObject().put("target", target).put("output_message", message), null);
            }
            default:
                return buildResult(command, requestId, startedAt, "error", false, "unknown", jsonOf("target", target), "OUTPUT_TARGET_UNKNOWN");
        }
    }

    /**
     * Shows an output message: as a notification in low-power mode, otherwise in
     * OutputMessageActivity, which reads the message from the "output_message" extra.
     */
    public final void showOutputMessage(JSONObject message) {
        if ("low_power_notification".equals(message.optString("display_mode"))) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(AndroidObjects.createOutputChannel());
            }
            Notification notification = new NotificationCompat.Builder(context, "runtime_output_message_channel")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Galnerio")
                    .setContentText(message.optString("text"))
                    .setAutoCancel(true)
                    .build();
            manager.notify("output_message".hashCode(), notification);
            return;
        }
        activity.startActivity(new Intent(activity, OutputMessageActivity.class)
                .putExtra("output_message", message.toString()));
    }

    // ---------------------------------------------------------------- screenshot listener

    private JSONObject startScreenshotListener(String command, String requestId, long startedAt) throws JSONException {
        if (Build.VERSION.SDK_INT < 34) {
            return unavailable(command, requestId, startedAt, "not_required", "SCREENSHOT_LISTENER_UNAVAILABLE");
        }
        Object previous = stopScreenshotListener();
        if (previous instanceof Result.Failure) {
            GalnerioCrashVault.record("screenshot_listener.replace", ((Result.Failure) previous).exception, false);
        }
        String sessionId = "screenshot_" + UUID.randomUUID();
        if (GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A(sessionId) instanceof Result.Failure) {
            return buildResult(command, requestId, startedAt, "error", true, "granted", jsonOf("enabled", false),
                    "SCREENSHOT_SESSION_OPEN_FAILED");
        }
        GalnerioScreenshotListener listener = new GalnerioScreenshotListener(activity, new RuntimeTaskFunction(1, this));
        activity.registerScreenCaptureCallback(activity.getMainExecutor(), listener.captureCallback);
        listener.armed = true;
        screenshotCallback = listener;
        screenshotRequestId = requestId;
        screenshotSessionId = sessionId;
        return buildResult(command, requestId, startedAt, "ok", true, "granted", jsonOf("enabled", true), null);
    }

    /** Unregisters the screenshot listener and closes its session. Unit or Result.Failure. */
    public final Object stopScreenshotListener() {
        GalnerioScreenshotListener listener = screenshotCallback;
        String sessionId = screenshotSessionId;
        screenshotCallback = null;
        screenshotRequestId = null;
        screenshotSessionId = null;
        if (listener == null) {
            return Unit.INSTANCE;
        }
        Throwable failure = null;
        try {
            listener.armed = false;
            if (Build.VERSION.SDK_INT >= 34) {
                activity.unregisterScreenCaptureCallback(listener.captureCallback);
            }
        } catch (Throwable error) {
            failure = error;
        }
        if (sessionId != null) {
            Object closed = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(sessionId);
            if (closed instanceof Result.Failure && failure == null) {
                failure = ((Result.Failure) closed).exception;
            }
        }
        return failure == null ? Unit.INSTANCE : ResultKt.createFailure(failure);
    }

    // ---------------------------------------------------------------- teardown

    /** Stops the BLE scan and the Wi-Fi Direct discovery or connect that may still run. */
    public final void stopLocalSensors() {
        ScanCallback scan = bleScan;
        BluetoothLeScanner scanner = bleScanner;
        AtomicBoolean scanActive = bleScanActive;
        bleScan = null;
        bleScanner = null;
        bleScanActive = null;
        if (scanActive != null) {
            scanActive.set(false);
        }
        if (scan != null && scanner != null) {
            try {
                scanner.stopScan(scan);
            } catch (Throwable failure) {
                GalnerioCrashVault.record("bluetooth.scan_stop", failure, false);
            }
        }
        if (wifiReceiver != null) {
            unregister(wifiReceiver);
            wifiReceiver = null;
        }
        if (p2pManager != null && p2pChannel != null) {
            p2pManager.stopPeerDiscovery(p2pChannel, null);
        }
    }

    /** Unregisters every running sensor and significant-motion probe and closes its session. */
    public final void stopSensorProbes() {
        for (String sessionId : new ArrayList<>(sensorProbes.keySet())) {
            SensorProbeTask probe = sensorProbes.remove(sessionId);
            if (probe != null) {
                sensorManager.unregisterListener((SensorEventListener) probe.listenerHolder.element);
                closeSession("sensor_probe.close_session", sessionId);
            }
        }
        for (String sessionId : new ArrayList<>(motionListeners.keySet())) {
            TriggerEventListener listener = motionListeners.remove(sessionId);
            if (listener != null) {
                sensorManager.cancelTriggerSensor(listener, sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION));
                closeSession("significant_motion.close_session", sessionId);
            }
        }
    }

    /** Removes every task still waiting on handler: timeouts, polls and deferred probe ends. */
    public final void stopTimers() {
        handler.removeCallbacksAndMessages(null);
        pairingTimeout = null;
        adminTimeout = null;
        nfcReadyTask = null;
    }
}
