/*
 * Runs an Android foreground service that keeps one sentinel per named target: motion sensors,
 * microphone, camera, significant motion, and an idle placeholder for nfc. Intents drive it:
 * start, stop, target-ready and restore actions. A start request opens a native session through
 * GalnerioRustBridge, activates each requested target against that session, and maps each target
 * to its request id, command and session. Sentinel candidates go back through normalizeCandidate
 * to the native normalizer, and the resulting JSON events pass through pendingDeliveries and the
 * DeliveryLedger before asynchronous UI delivery. Failed stops, session closes and ledger writes
 * are retried on mainHandler with capped exponential backoff, and stopIfIdle keeps the service
 * alive while any of this state is still held.
 */
package com.galnerio.client.input;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import callbacks.CandidateTask;
import callbacks.DelayedTask;

import camera.CameraGate;

import com.galnerio.client.R;
import com.galnerio.client.runtime.GalnerioCrashVault;
import com.galnerio.client.runtime.RuntimeCoreReadiness;
import com.galnerio.client.runtime.RuntimeTaskFunction;

import handlers.HandlerTask;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import scheduling.TaskCallable;
import scheduling.TaskRunner;

import sentinel.ActivationResult;
import sentinel.AudioSentinel;
import sentinel.CameraSentinel;
import sentinel.CleanupTask;
import sentinel.ConfidenceReporter;
import sentinel.DefaultCompletion;
import sentinel.DeliveryLedger;
import sentinel.HandleDescriptor;
import sentinel.IdleSentinel;
import sentinel.Record;
import sentinel.RuntimeReadyRestore;
import sentinel.ScoreForwarder;
import sentinel.ShakeDetector;
import sentinel.SignalParser;
import sentinel.SignificantMotionSensor;
import sentinel.StrategyEntry;
import sentinel.StrategyErrorHandler;
import sentinel.TargetRegistry;
import sentinel.UiDeliveryCallback;
import sentinel.UpdateMode;

import tasks.UpdateNotificationTask;

/**
 * Foreground service that hosts one sentinel per target name. It stays alive while any start id,
 * active target, session mapping, orphaned session, pending target or pending delivery remains
 * (see stopIfIdle). A target may be owned by a timed request or by a persistent one; persistent
 * targets are the ones recorded in persistentTargets.
 */
public final class GalnerioAlwaysArmedService extends Service {

    /**
     * A process-wide flag that SENTINEL_START resets to false. While it is true, non-start intents
     * stop the service, and emitSinapseEvent, emitServiceEvent, deliverEvent, deliverPending and
     * scheduleDeliveryRetry all return without doing anything.
     */
    public static volatile boolean stopped;
    /**
     * Matches an uppercase letter followed by 2 to 63 uppercase letters, digits or underscores, so
     * a code is 3 to 64 characters long. For example, "SENTINEL_TIMEOUT_INVALID" matches, while
     * "io error" and "AB" do not.
     */
    public static final Regex sentinelCodePattern =
            new Regex("^[A-Z][A-Z0-9_]{2,63}$");
    /**
     * The only target names a start request may use. Any other name makes handleStart fail with
     * UNKNOWN_SENTINEL_TARGET, TARGET_READY ignores it, and startInForeground drops it before
     * choosing foreground types.
     */
    public static final Set allowedTargets = SetsKt.setOf(new String[]{
            "gyro",
            "accelerometer",
            "rotation_vector",
            "significant_motion",
            "microphone",
            "camera",
            "nfc"
    });
    /**
     * The only target a persistent request may hold, the only one restored from preferences on a
     * non-start launch, and the only one that lets startForegroundWithTypes choose the special-use
     * type.
     */
    public static final Set significantMotionOnly =
            Collections.singleton("significant_motion");

    /**
     * Timeouts, retries and pending-target cleanups are posted on this main-looper handler.
     * onDestroy removes all of its callbacks at once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a target name to its running Record sentinel, in insertion order. An entry is added
     * only after sentinel.start succeeds and removed only after sentinel.stop succeeds, so a
     * target whose stop failed stays listed here.
     */
    public final LinkedHashMap activeTargets = new LinkedHashMap();
    /**
     * Maps a target to the request id that currently owns it. normalizeCandidate drops any
     * candidate whose request id differs, so callbacks from a replaced request are ignored.
     */
    public final ConcurrentHashMap targetRequestIds = new ConcurrentHashMap();
    public final ConcurrentHashMap targetCommands = new ConcurrentHashMap();
    /**
     * Maps a target to its native session id. All targets of one start request share that
     * request's session, and deactivateTarget closes a session only when no other target still
     * maps to it.
     */
    public final ConcurrentHashMap targetSessionIds = new ConcurrentHashMap();
    /**
     * Holds TARGET_READY notices, keyed by target with the request id as value, that arrived
     * before that request owned the target. activateTarget consumes an entry only when the request
     * id matches.
     */
    public final ConcurrentHashMap pendingTargets = new ConcurrentHashMap();
    /**
     * Targets started by a persistent request. They stay here until a deactivation with
     * clearPersistent removes them, and resolveStartMode counts them.
     */
    public final LinkedHashSet persistentTargets = new LinkedHashSet();
    /**
     * Counts deactivation retries per target and feeds the backoff exponent. The count is cleared
     * once a deactivation succeeds.
     */
    public final LinkedHashMap retryAttempts = new LinkedHashMap();
    /**
     * Targets that already have a cleanup retry posted. Set.add returning false stops a repeat
     * failure from posting a second retry.
     */
    public final LinkedHashSet scheduledRetries = new LinkedHashSet();
    /**
     * Native sessions whose close failed. stopIfIdle keeps the service alive while any remain, and
     * a full stopTargets call tries to close them again.
     */
    public final ConcurrentHashMap.KeySetView orphanedSessions = ConcurrentHashMap.newKeySet();
    /**
     * Counts close retries per session id and feeds the same backoff formula that deactivation
     * uses.
     */
    public final LinkedHashMap sessionRetryAttempts = new LinkedHashMap();
    /**
     * Session ids that already have a close retry posted, which keeps at most one retry queued per
     * session.
     */
    public final LinkedHashSet scheduledSessionCloses = new LinkedHashSet();
    /**
     * Maps an event id to its StrategyEntry until delivery completes. The id key drops duplicates,
     * and a non-empty map keeps the service from stopping.
     */
    public final LinkedHashMap pendingDeliveries = new LinkedHashMap();
    /**
     * Targets that have already produced a "detected" event. A later detection for the same target
     * is dropped while the target stays in this set.
     */
    public final LinkedHashSet detectedTargets = new LinkedHashSet();
    /**
     * Start ids whose foreground start succeeded. Any entry keeps the service sticky and blocks
     * stopIfIdle.
     */
    public final LinkedHashSet startIds = new LinkedHashSet();
    /**
     * Set the first time restoreDeliveryLedger runs, so the ledger is read at most once per
     * service instance.
     */
    public boolean restored;
    /**
     * Set when a ledger restore is launched. While it is true, stopIfIdle never stops the service.
     */
    public boolean restoreScheduled;
    /**
     * Set at the start of onDestroy, so later failures record state but schedule no more retries.
     */
    public boolean destroyed;

    /**
     * Binding is not supported. The service is driven only through start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only on API 26 and later. The channel id must match the one
        // buildNotification uses.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    "always_armed_service_channel",
                    "Galnerio Sentinela",
                    NotificationManager.IMPORTANCE_MIN
            ));
        }
    }

    @Override
    public final void onDestroy() {
        // Marking the service destroyed and clearing the handler come before cleanup. Any
        // deactivation or close that fails below then records its failure without posting a retry
        // onto a dead handler.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        startIds.clear();
        // An empty list selects every owned target and every orphaned session, and a null
        // persistentOnly selects both timed and persistent targets. emitEvent is false, so no
        // notification is posted while the service is being destroyed.
        Throwable cleanupFailure = exceptionOrNull(stopTargets(Collections.emptyList(), false, null));
        if (cleanupFailure != null) {
            GalnerioCrashVault.record(
                    "always_armed.destroy_cleanup",
                    cleanupFailure,
                    false
            );
        }
        // The shared registry is cleared even when cleanup failed, so a destroyed service no
        // longer reports active, starting or cleanup targets.
        TargetRegistry.activeTargets.clear();
        TargetRegistry.startingTargets.clear();
        TargetRegistry.cleanupTargets.clear();
        TargetRegistry.cleanupSessions.clear();
        TargetRegistry.refreshHasTargets();
        pendingTargets.clear();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it restarts a sticky service. It falls
        // through to the final branch below.
        String action = intent == null ? null : intent.getAction();
        // START resets the stopped flag before anything else. When the foreground start fails,
        // START_NOT_STICKY (2) is returned so the system does not restart the service.
        if (Intrinsics.areEqual(action, "com.galnerio.client.SENTINEL_START")) {
            stopped = false;
            if (!startInForeground(new Intent(intent), startId)) {
                return 2;
            }
        } else if (stopped) {
            stopSelf();
            return 2;
        } else if (intent != null
                && !Intrinsics.areEqual(intent.getAction(), "com.galnerio.client.SENTINEL_RESTORE")) {
            if (Intrinsics.areEqual(intent.getAction(), "com.galnerio.client.SENTINEL_STOP")) {
                // Missing extras get fallbacks, so an acknowledgment always carries a request id
                // and a command.
                boolean persistent = intent.getBooleanExtra("persistent", false);
                String requestId = intent.getStringExtra("request_id");
                if (requestId == null) {
                    requestId = "sentinel_stop_" + System.currentTimeMillis();
                }
                String command = intent.getStringExtra("source_command");
                if (command == null) {
                    command = "run:diagnostics/sentinel/stop";
                }
                List targets = parseTargets(intent);
                ArrayList stopFailures = new ArrayList();
                // A persistent stop clears the stored configuration before stopping, so a later
                // sticky restart does not arm the targets again.
                if (persistent) {
                    Object cleared = clearConfiguration();
                    Throwable clearFailure = exceptionOrNull(cleared);
                    if (clearFailure != null) {
                        stopFailures.add(clearFailure);
                    }
                }
                // The boxed persistent flag limits the stop: a persistent stop touches only
                // targets in persistentTargets, and a non-persistent stop touches only the other
                // targets. An empty target list means every owned target.
                Object stopOutcome = stopTargets(targets, true, persistent);
                Throwable stopFailure = exceptionOrNull(stopOutcome);
                if (stopFailure != null) {
                    stopFailures.add(stopFailure);
                }
                // The configuration and stop failures are joined under one SENTINEL_STOP_FAILED
                // exception, which is null when neither step failed.
                IllegalStateException failure = combineFailures(
                        "SENTINEL_STOP_FAILED",
                        stopFailures
                );
                if (failure != null) {
                    GalnerioCrashVault.record("always_armed.stop", failure, false);
                }
                // The stopped or error service event is sent only when the caller asked for an
                // acknowledgment.
                if (intent.getBooleanExtra("acknowledge_command", false)) {
                    emitServiceEvent(
                            requestId,
                            command,
                            failure == null ? "stopped" : "error",
                            targets,
                            failure == null ? null : failure.getMessage()
                    );
                }
                // Scheduling the ledger restore first sets restoreScheduled, so the stopIfIdle
                // that follows cannot stop the service while that restore is still pending.
                scheduleLedgerRestore();
                stopIfIdle();
                // Returns START_STICKY (1) while any start id, persistent target, active target or
                // pending delivery remains, and START_NOT_STICKY (2) otherwise.
                return resolveStartMode();
            } else if (Intrinsics.areEqual(intent.getAction(), "com.galnerio.client.SENTINEL_TARGET_READY")) {
                String targetValue = intent.getStringExtra("targets");
                // Only one target name is expected here. It is trimmed but not split on commas the
                // way parseTargets splits.
                String target = targetValue == null ? null : StringsKt.trim((CharSequence) targetValue).toString();
                if (target != null && allowedTargets.contains(target)) {
                    String requestId = intent.getStringExtra("request_id");
                    if (requestId != null) {
                        String activeRequestId = (String) targetRequestIds.get(target);
                        // When no request owns the target yet, the ready notice is held in
                        // pendingTargets, and a DelayedTask is posted 5 000 ms later for that
                        // target and request.
                        if (activeRequestId == null) {
                            pendingTargets.put(target, requestId);
                            Runnable pendingCleanup = new DelayedTask(this, target, requestId, 5);
                            mainHandler.postDelayed(pendingCleanup, 5_000L);
                        } else if (activeRequestId.equals(requestId)) {
                            Object sentinel = activeTargets.get(target);
                            IdleSentinel idleSentinel =
                                    sentinel instanceof IdleSentinel ? (IdleSentinel) sentinel : null;
                            if (idleSentinel != null) {
                                idleSentinel.active = true;
                                TargetRegistry.setTargetActive(target, true);
                                updateNotification();
                            }
                        }
                    }
                }
                scheduleLedgerRestore();
                stopIfIdle();
                return resolveStartMode();
            } else {
                stopSelf();
                return 2;
            }
        } else if (!startInForeground(intent == null ? null : new Intent(intent), startId)) {
            return 2;
        }
        // START_STICKY, so the system may restart the service later with a null intent.
        return 1;
    }

    /**
     * Enters the foreground before any other work, then continues asynchronously once the runtime
     * core is ready. Returns false after reporting an error event and stopping this start id when
     * startForeground throws.
     */
    public final boolean startInForeground(Intent source, int startId) {
        String action = source == null ? null : source.getAction();
        List targets;
        // A START intent uses its own targets, filtered to allowedTargets. Any other intent uses
        // the stored configuration, filtered to significant_motion.
        if (action != null && action.hashCode() == 1282467601 && action.equals("com.galnerio.client.SENTINEL_START")) {
            List requestedTargets = parseTargets(source);
            ArrayList list = new ArrayList();
            for (Object element : requestedTargets) {
                String target = (String) element;
                if (allowedTargets.contains(target)) {
                    list.add(element);
                }
            }
            targets = list;
        } else {
            List loadedTargets = loadConfiguredTargets();
            ArrayList list = new ArrayList();
            for (Object element : loadedTargets) {
                String target = (String) element;
                if (significantMotionOnly.contains(target)) {
                    list.add(element);
                }
            }
            targets = list;
        }
        try {
            startForegroundWithTypes(targets);
        } catch (Exception error) {
            GalnerioCrashVault.record("always_armed.start_foreground", error, false);
            // Without a request id, a restore start is reported under a generated
            // "always_armed_restore_" id and the "#always-armed" command.
            String startRequestId = source == null ? null : source.getStringExtra("request_id");
            if (startRequestId == null) {
                startRequestId = "always_armed_restore_" + System.currentTimeMillis();
            }
            String startSourceCommand =
                    source == null ? null : source.getStringExtra("source_command");
            if (startSourceCommand == null) {
                startSourceCommand = "#always-armed";
            }
            String errorMessage = error.getMessage();
            emitErrorEvent(
                    startRequestId,
                    startSourceCommand,
                    errorMessage == null ? "SENTINEL_FOREGROUND_START_FAILED" : errorMessage
            );
            // stopSelf(startId) stops the service only if this is its latest start id, so a newer
            // start is not cut off.
            stopSelf(startId);
            return false;
        }
        // The start id is recorded only after the foreground start succeeds. It then blocks
        // stopIfIdle and keeps resolveStartMode sticky.
        startIds.add(startId);
        Context applicationContext = getApplicationContext();
        // The start continues in RuntimeReadyRestore with this start id and the copied intent,
        // once RuntimeCoreReadiness has run its readiness task.
        RuntimeCoreReadiness.INSTANCE.launchAsync(
                applicationContext,
                "always_armed.start",
                new RuntimeTaskFunction(4, applicationContext),
                new RuntimeReadyRestore(this, startId, source, 0)
        );
        return true;
    }

    /**
     * On API 29 and later a type mask is passed. Special use is chosen only on API 34 and later
     * when the list is non-empty and every target is low-power; otherwise data sync is used.
     * Camera and microphone types are added only when their runtime permission is granted. An
     * empty list gets data sync; ledger restore passes the running targets, keeping their types.
     */
    public final void startForegroundWithTypes(List targets) {
        // The notification text is built from the current TargetRegistry state, not from the
        // targets passed in.
        Notification notification = buildNotification();
        boolean foregroundAudio = false;
        if (Build.VERSION.SDK_INT >= 29) {
            int foregroundType;
            // Special use only when every requested target is a low-power one.
            boolean onlySignificantMotion = Build.VERSION.SDK_INT >= 34
                    && !targets.isEmpty()
                    && !targets.isEmpty()
                    && targets.stream().allMatch(significantMotionOnly::contains);
            // For example, on API 34 the list ["significant_motion"] gets special use, while
            // ["significant_motion", "gyro"] or an empty list gets data sync.
            foregroundType = onlySignificantMotion
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            // Camera and microphone types are added only when the target is listed and its
            // permission is granted at this moment. Otherwise the type mask leaves them out.
            boolean foregroundCamera = targets.contains("camera")
                    && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
                    == PackageManager.PERMISSION_GRANTED;
            if (foregroundCamera) foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            if (targets.contains("microphone")
                    && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                    == PackageManager.PERMISSION_GRANTED) {
                foregroundAudio = true;
            }
            if (foregroundAudio) foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            // Notification id 9928 is shared with updateNotification, so later updates replace
            // this foreground notification.
            startForeground(9928, notification, foregroundType);
            return;
        }
        // Before API 29 startForeground takes no type mask.
        startForeground(9928, notification);
    }

    /**
     * Reads the comma-separated targets stored by a persistent start. When "enabled" is false or
     * missing, the result is empty whatever "targets" holds.
     */
    public final List loadConfiguredTargets() {
        SharedPreferences preferences = getSharedPreferences("galnerio_always_armed", 0);
        if (!preferences.getBoolean("enabled", false)) {
            return Collections.emptyList();
        }
        String configuredTargets = preferences.getString("targets", null);
        if (configuredTargets == null) {
            configuredTargets = "";
        }
        // The limit -1 keeps trailing empty parts, which are filtered out below. For example, "
        // significant_motion, ," yields ["significant_motion"].
        List parts = Arrays.asList(configuredTargets.split(",", -1));
        ArrayList trimmed = new ArrayList(parts.size());
        for (String part : (Iterable<String>) parts) {
            trimmed.add(StringsKt.trim((CharSequence) part).toString());
        }
        ArrayList nonEmpty = new ArrayList();
        for (Object element : trimmed) {
            String value = (String) element;
            if (value.length() > 0) {
                nonEmpty.add(element);
            }
        }
        return CollectionsKt.toList(nonEmpty);
    }

    /**
     * Launches at most one ledger restore per service instance. Nothing is launched after a stop
     * or once the ledger has already been restored.
     */
    public final void scheduleLedgerRestore() {
        if (!stopped && !restored && !restoreScheduled) {
            restoreScheduled = true;
            Context applicationContext = getApplicationContext();
            RuntimeCoreReadiness.INSTANCE.launchAsync(
                    applicationContext,
                    "always_armed.ledger_restore",
                    new RuntimeTaskFunction(4, applicationContext),
                    new HandlerTask(1, this)
            );
        }
    }

    /**
     * Validates a start request, enters the foreground with the requested types, opens a native
     * session, activates each target, and for a persistent request saves the configuration. Each
     * failure path emits an error event and refreshes the notification.
     */
    public final void handleStart(Intent intent) {
        List targets = parseTargets(intent);
        // A request that names no targets defaults to gyro alone.
        List requestedTargets = targets.isEmpty() ? Collections.singletonList("gyro") : targets;
        String requestId = intent.getStringExtra("request_id");
        if (requestId == null) {
            requestId = "sentinel_" + System.currentTimeMillis();
        }
        String sourceCommand = intent.getStringExtra("source_command");
        if (sourceCommand == null) {
            sourceCommand = "run:diagnostics/sentinel/start";
        }
        boolean persistent = intent.getBooleanExtra("persistent", false);
        String rustSessionId = intent.getStringExtra("rust_session_id");
        if (rustSessionId == null) {
            // The fallback session id is "service_", the current millis, "_", and the hex hash of
            // the request id.
            rustSessionId = "service_" + System.currentTimeMillis() + "_" + Integer.toHexString(requestId.hashCode());
        }
        // A persistent request gets timeout 0, which means no timeout is posted. A timed request
        // defaults to 60 000 ms.
        long timeoutMs = persistent ? 0L : intent.getLongExtra("timeout_ms", 60_000L);
        ArrayList invalidTargets = new ArrayList();
        for (Object element : requestedTargets) {
            String target = (String) element;
            if (!allowedTargets.contains(target)) {
                invalidTargets.add(element);
            }
        }
        Collection nonLowPowerTargets;
        if (persistent) {
            ArrayList list = new ArrayList();
            for (Object element : requestedTargets) {
                String target = (String) element;
                if (!significantMotionOnly.contains(target)) {
                    list.add(element);
                }
            }
            nonLowPowerTargets = list;
        } else {
            nonLowPowerTargets = Collections.emptyList();
        }
        // Timed requests must lie within 5 000 to 180 000 ms. For example, 3 000 fails with
        // SENTINEL_TIMEOUT_INVALID, while 5 000 and 180 000 pass.
        if (!invalidTargets.isEmpty()
                || !nonLowPowerTargets.isEmpty()
                || (!persistent && (timeoutMs < 5_000L || timeoutMs > 180_000L))) {
            // The error codes are checked in order: low-power first, then unknown target, then
            // timeout. A persistent ["gyro"] therefore fails with
            // PERSISTENT_SENTINEL_TARGET_NOT_LOW_POWER even though gyro is an allowed target.
            String errorCode = !nonLowPowerTargets.isEmpty()
                    ? "PERSISTENT_SENTINEL_TARGET_NOT_LOW_POWER"
                    : !invalidTargets.isEmpty()
                    ? "UNKNOWN_SENTINEL_TARGET"
                    : "SENTINEL_TIMEOUT_INVALID";
            emitErrorEvent(requestId, sourceCommand, errorCode);
            updateNotification();
            return;
        }
        try {
            // The foreground is entered again with the validated targets, so the camera or
            // microphone type is granted before that sentinel starts.
            startForegroundWithTypes(requestedTargets);
        } catch (Exception error) {
            GalnerioCrashVault.record("always_armed.start_foreground", error, false);
            String message = error.getMessage();
            emitErrorEvent(
                    requestId,
                    sourceCommand,
                    message == null ? "SENTINEL_FOREGROUND_START_FAILED" : message
            );
            stopSelf();
            return;
        }
        // The session is opened before any target starts, because activateTarget maps each target
        // to it. If the open fails, nothing has been activated yet.
        Object session = GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A(rustSessionId);
        if (session instanceof Result.Failure) {
            Throwable sessionFailure = exceptionOrNull(session);
            Throwable sessionOpenFailure = sessionFailure == null
                    ? new IllegalStateException("SENTINEL_SESSION_OPEN_FAILED")
                    : sessionFailure;
            GalnerioCrashVault.record(
                    "always_armed.open_rust_session",
                    sessionOpenFailure,
                    false
            );
            emitErrorEvent(requestId, sourceCommand, "SENTINEL_SESSION_OPEN_FAILED");
            updateNotification();
            return;
        }
        // Only targets this request actually started are tracked here. REUSED persistent targets
        // belong to an earlier request and are never rolled back.
        ArrayList newlyActivatedTargets = new ArrayList();
        for (String target : (List<String>) requestedTargets) {
            Serializable result = activateTarget(
                    target,
                    requestId,
                    sourceCommand,
                    timeoutMs,
                    persistent,
                    rustSessionId
            );
            if (result instanceof Result.Failure) {
                Throwable failure = exceptionOrNull(result);
                if (failure == null) {
                    failure = new IllegalStateException("SENTINEL_TARGET_ACTIVATION_FAILED");
                }
                // Roll back the targets this request already activated.
                int size = newlyActivatedTargets.size();
                // Rollback deactivates with stopSession, so the shared session is closed once the
                // last rolled-back target leaves it. Each rollback failure is attached to the
                // original failure as a suppressed exception.
                for (int index = 0; index < size; index++) {
                    Throwable rollbackFailure = exceptionOrNull(
                            deactivateTarget((String) newlyActivatedTargets.get(index), true, true)
                    );
                    if (rollbackFailure != null) {
                        failure.addSuppressed(rollbackFailure);
                    }
                }
                // When no target was started yet, no deactivation will close the session, so it is
                // closed here. For example, "gyro,gyro" in a timed request starts gyro, fails on
                // the second gyro with SENTINEL_TARGET_ALREADY_ACTIVE, and rolls gyro back.
                if (newlyActivatedTargets.isEmpty()) {
                    Throwable closeFailure = exceptionOrNull(closeSession(rustSessionId));
                    if (closeFailure != null) {
                        failure.addSuppressed(closeFailure);
                    }
                }
                GalnerioCrashVault.record(
                        "always_armed.activate_target:" + target,
                        failure,
                        false
                );
                String message = failure.getMessage();
                emitErrorEvent(
                        requestId,
                        sourceCommand,
                        message == null ? "SENTINEL_TARGET_ACTIVATION_FAILED" : message
                );
                updateNotification();
                return;
            }
            // Failures were handled above, so this leaves the ActivationResult value.
            ResultKt.throwOnFailure(result);
            switch ((ActivationResult) result) {
                case ACTIVATED:
                    newlyActivatedTargets.add(target);
                    break;
                case REUSED:
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        // When every target was REUSED, the new session has no users and is closed. A close
        // failure is reported as an error even though the reused targets keep running.
        if (newlyActivatedTargets.isEmpty()) {
            Object closed = closeSession(rustSessionId);
            if (closed instanceof Result.Failure) {
                Throwable closeFailure = exceptionOrNull(closed);
                if (closeFailure == null) {
                    closeFailure = new IllegalStateException("SENTINEL_SESSION_CLOSE_FAILED");
                }
                GalnerioCrashVault.record("always_armed.close_unused_session", closeFailure, false);
                String message = closeFailure.getMessage();
                emitErrorEvent(
                        requestId,
                        sourceCommand,
                        message == null ? "SENTINEL_SESSION_CLOSE_FAILED" : message
                );
                updateNotification();
                return;
            }
        }
        if (persistent) {
            Object persisted;
            try {
                // commit() writes synchronously and returns false on failure. That case is turned
                // into an exception so the same catch handles it.
                persisted = getSharedPreferences("galnerio_always_armed", 0).edit()
                        .putBoolean("enabled", true)
                        .putString("targets", String.join(",", requestedTargets))
                        .remove("rearm_pending")
                        .commit() ? Unit.INSTANCE : null;
                if (persisted == null) {
                    throw new IllegalStateException("SENTINEL_CONFIGURATION_PERSIST_FAILED");
                }
            } catch (Throwable error) {
                persisted = ResultKt.createFailure(error);
            }
            if (persisted instanceof Result.Failure) {
                Throwable persistFailure = exceptionOrNull(persisted);
                if (persistFailure == null) {
                    persistFailure = new IllegalStateException("SENTINEL_CONFIGURATION_PERSIST_FAILED");
                }
                // Persisting failed, so the requested targets that are marked persistent are
                // stopped, including any that were reused. A later restart then cannot find
                // targets running with no stored configuration.
                Throwable stopFailure = exceptionOrNull(stopTargets(requestedTargets, false, Boolean.TRUE));
                if (stopFailure != null) {
                    persistFailure.addSuppressed(stopFailure);
                }
                GalnerioCrashVault.record(
                        "always_armed.persist_configuration",
                        persistFailure,
                        false
                );
                String message = persistFailure.getMessage();
                emitErrorEvent(
                        requestId,
                        sourceCommand,
                        message == null ? "SENTINEL_CONFIGURATION_PERSIST_FAILED" : message
                );
                updateNotification();
                return;
            }
        }
        updateNotification();
        // Only a persistent start acknowledges with a "started" service event. Timed starts report
        // later through their sentinel events.
        if (persistent) {
            emitServiceEvent(requestId, sourceCommand, "started", requestedTargets, null);
        }
    }

    /**
     * Deactivates the chosen targets and returns Unit, or a Result failure that combines every
     * deactivation and close failure. The stop continues past individual failures.
     */
    public final Object stopTargets(List targets, boolean emitEvent, Boolean persistentOnly) {
        Collection selectedTargets;
        if (targets.isEmpty()) {
            // An empty target list selects the union of active, persistent and session-mapped
            // targets. This also covers a target whose stop failed and that still holds a session.
            Set ownedTargets = SetsKt.plus(activeTargets.keySet(), persistentTargets);
            Set sessionTargets = ((AbstractMap) targetSessionIds).keySet();
            selectedTargets = CollectionsKt.toList(SetsKt.plus(ownedTargets, sessionTargets));
        } else {
            selectedTargets = targets;
        }
        ArrayList filteredTargets = new ArrayList();
        for (Object element : selectedTargets) {
            String target = (String) element;
            // Example: with persistentOnly FALSE and "gyro" in persistentTargets, "gyro" is skipped.
            if (persistentOnly != null && !Boolean.valueOf(persistentTargets.contains(target)).equals(persistentOnly)) {
                continue;
            }
            filteredTargets.add(element);
        }
        ArrayList ownedFailures = new ArrayList();
        int size = filteredTargets.size();
        // Every selected target is deactivated with clearPersistent and stopSession both set, so
        // its persistent marker and its unused session go too.
        for (int index = 0; index < size; index++) {
            Throwable deactivateFailure =
                    exceptionOrNull(deactivateTarget((String) filteredTargets.get(index), true, true));
            if (deactivateFailure != null) {
                ownedFailures.add(deactivateFailure);
            }
        }
        // Orphaned sessions are closed again only on a full stop, when no target list was given.
        if (targets.isEmpty()) {
            // The set is copied first because closeSession removes successful ids from
            // orphanedSessions during the loop.
            for (String sessionId : (List<String>) CollectionsKt.toList(orphanedSessions)) {
                Throwable closeFailure = exceptionOrNull(closeSession(sessionId));
                if (closeFailure != null) {
                    ownedFailures.add(closeFailure);
                }
            }
        }
        // The notification is refreshed only when emitEvent is set. onDestroy passes false.
        if (emitEvent) {
            updateNotification();
        }
        IllegalStateException failure = combineFailures("SENTINEL_TARGET_STOP_FAILED", ownedFailures);
        return failure == null ? Unit.INSTANCE : ResultKt.createFailure(failure);
    }

    /**
     * Returns ACTIVATED, REUSED or a Result failure for one target. On success all per-target maps
     * and registry flags for the target are set, along with its timeout.
     */
    public final Serializable activateTarget(String target, String requestId, String sourceCommand, long timeoutMs, boolean persistent, String sessionId) {
        if (activeTargets.containsKey(target)) {
            // A persistent request reuses a target already held persistently. Any other overlap
            // fails, so two timed requests can never share a target.
            if (persistent && persistentTargets.contains(target)) {
                return ActivationResult.REUSED;
            }
            return (Serializable) ResultKt.createFailure(
                    new IllegalStateException("SENTINEL_TARGET_ALREADY_ACTIVE")
            );
        }
        Record sentinel;
        switch (target) {
            case "accelerometer": {
                // Each sensor target passes its own minimum confidence to ScoreForwarder: 0.86
                // here, 0.9 for gyro and 0.84 for rotation vector.
                sentinel = createSensorTarget(target, requestId, sourceCommand, Sensor.TYPE_ACCELEROMETER, UpdateMode.ABSOLUTE, 0.86);
                break;
            }
            case "gyro": {
                sentinel = createSensorTarget(target, requestId, sourceCommand, Sensor.TYPE_GYROSCOPE, UpdateMode.ABSOLUTE, 0.9);
                break;
            }
            case "rotation_vector": {
                sentinel = createSensorTarget(target, requestId, sourceCommand, Sensor.TYPE_ROTATION_VECTOR, UpdateMode.DELTA, 0.84);
                break;
            }
            case "significant_motion": {
                // The holder is passed to StrategyErrorHandler before the sentinel exists and
                // filled right after construction, so the handler can reach the sentinel it
                // reports for.
                Ref.ObjectRef holder = new Ref.ObjectRef();
                sentinel = new SignificantMotionSensor(
                    this,
                        new StrategyErrorHandler(this, target, requestId, sourceCommand, holder, 3),
                        new ConfidenceReporter(this, target, requestId, sourceCommand, 2)
                );
                holder.element = sentinel;
                break;
            }
            case "microphone": {
                Ref.ObjectRef holder = new Ref.ObjectRef();
                sentinel = new AudioSentinel(this,
                        new StrategyErrorHandler(this, target, requestId, sourceCommand, holder, 0),
                        new ConfidenceReporter(this, target, requestId, sourceCommand, 0));
                holder.element = sentinel;
                break;
            }
            case "camera": {
                Ref.ObjectRef holder = new Ref.ObjectRef();
                sentinel = new CameraSentinel(this,
                        new CameraGate(this, target, requestId, holder, 1),
                        new StrategyErrorHandler(this, target, requestId, sourceCommand, holder, 1),
                        new ConfidenceReporter(this, target, requestId, sourceCommand, 1));
                holder.element = sentinel;
                break;
            }
            case "nfc": {
                // nfc gets an IdleSentinel, which is marked active by a TARGET_READY notice rather
                // than by a sensor.
                sentinel = new IdleSentinel();
                break;
            }
            default:
                sentinel = null;
        }
        // Reached only for a name outside the switch, since names are checked against
        // allowedTargets beforehand.
        if (sentinel == null) {
            return (Serializable) ResultKt.createFailure(
                    new IllegalStateException("SENTINEL_TARGET_UNAVAILABLE")
            );
        }
        // The session id is mapped before start because normalizeCandidate drops candidates for a
        // target that has no session id. It is removed again if start fails. A session an earlier
        // failed close left mapped here is closed now (or retried), since it loses its mapping.
        Object previousSession = targetSessionIds.put(target, sessionId);
        if (previousSession != null && !previousSession.equals(sessionId) && !targetSessionIds.containsValue(previousSession)) {
            closeSession((String) previousSession);
        }
        // Request id, command and the active entry are recorded only after start succeeds, so a
        // failed start leaves no trace except the session mapping, which is undone below.
        Object start = sentinel.start();
        if (!(start instanceof Result.Failure)) {
            targetRequestIds.put(target, requestId);
            targetCommands.put(target, sourceCommand);
            if (persistent) {
                persistentTargets.add(target);
            }
            activeTargets.put(target, sentinel);
            // remove(key, value) consumes a pending ready notice only when it came from this same
            // request.
            if (sentinel instanceof IdleSentinel && pendingTargets.remove(target, requestId)) {
                ((IdleSentinel) sentinel).active = true;
            }
            // A sentinel that is not ready yet is shown as starting, and TARGET_READY or the
            // sentinel itself later moves it to active.
            if (sentinel.isReady()) {
                TargetRegistry.setTargetActive(target, true);
            } else {
                TargetRegistry.setTargetStarting(target, true);
            }
            TargetRegistry.setTargetCleanup(target, false);
            // Timed targets get a TaskRunner posted after timeoutMs. Persistent targets, with
            // timeout 0, get none.
            if (timeoutMs > 0) {
                Runnable timeout = new TaskRunner(this, target, requestId, sourceCommand, 1);
                mainHandler.postDelayed(timeout, timeoutMs);
            }
            return ActivationResult.ACTIVATED;
        }
        // The two-argument remove leaves the mapping untouched if it already points to a different
        // session.
        targetSessionIds.remove(target, sessionId);
        Throwable startFailure = exceptionOrNull(start);
        return (Serializable) ResultKt.createFailure(
                startFailure == null
                        ? new IllegalStateException("SENTINEL_TARGET_ACTIVATION_FAILED")
                        : startFailure
        );
    }

    /**
     * Builds a ShakeDetector for one sensor type and update mode. Its error handler gets the
     * detector through a holder filled after construction.
     */
    public final ShakeDetector createSensorTarget(String target, String requestId, String sourceCommand, int sensorType, UpdateMode mode, double minConfidence) {
        Ref.ObjectRef holder = new Ref.ObjectRef();
        ShakeDetector detector = new ShakeDetector(this,
            sensorType,
            mode,
            new StrategyErrorHandler(this, target, requestId, sourceCommand, holder, 2),
            new ScoreForwarder(this, target, requestId, sourceCommand, minConfidence));
        holder.element = detector;
        return detector;
    }

    /**
     * Stops one target and clears its bookkeeping. The session is closed only when the stop
     * succeeded and no other target shares it. A failure marks the target for cleanup and posts a
     * backed-off retry.
     */
    public final Object deactivateTarget(String target, boolean clearPersistent, boolean stopSession) {
        Record sentinel;
        Object stop;
        String sessionId;
        boolean stable = true;
        ArrayList failures = new ArrayList();
        sentinel = (Record) activeTargets.get(target);
        Throwable stopFailure = null;
        if (sentinel == null) {
            stable = true;
        } else {
            // If stop fails, the sentinel stays in activeTargets and stable becomes false, so the
            // session below is kept for the retry.
            stop = sentinel.stop();
            if (stop instanceof Result.Failure) {
                stopFailure = exceptionOrNull(stop);
                if (stopFailure != null) {
                    failures.add(stopFailure);
                }
                stable = false;
            } else {
                activeTargets.remove(target, sentinel);
            }
        }
        // Request id, command and pending notice are cleared even when the stop failed, so stale
        // candidates are dropped from now on.
        targetRequestIds.remove(target);
        targetCommands.remove(target);
        pendingTargets.remove(target);
        TargetRegistry.setTargetActive(target, false);
        TargetRegistry.setTargetStarting(target, false);
        sessionId = (String) targetSessionIds.get(target);
        if (stopSession && stable && sessionId != null) {
            // The native session stays open while another target still uses it.
            boolean routeOwned = false;
            Iterator iterator = targetSessionIds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String otherTarget = (String) entry.getKey();
                String otherSessionId = (String) entry.getValue();
                if (!otherTarget.equals(target) && otherSessionId.equals(sessionId)) {
                    routeOwned = true;
                    break;
                }
            }
            if (routeOwned) {
                targetSessionIds.remove(target, sessionId);
            } else {
                // The session is closed here directly rather than through closeSession, so a
                // failed close is retried through this target's cleanup retry, not recorded as an
                // orphan.
                stop = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(sessionId);
                if (stop instanceof Result.Failure) {
                    stopFailure = exceptionOrNull(stop);
                    if (stopFailure != null) {
                        failures.add(stopFailure);
                    }
                } else {
                    targetSessionIds.remove(target, sessionId);
                }
            }
        }
        // clearPersistent drops the persistent marker. Without it, the target keeps its place in
        // persistentTargets and still counts for resolveStartMode.
        if (clearPersistent) {
            persistentTargets.remove(target);
        }
        IllegalStateException failure = combineFailures("SENTINEL_TARGET_DEACTIVATION_FAILED", failures);
        if (failure != null) {
            TargetRegistry.setTargetCleanup(target, true);
            // No retries are posted after onDestroy, and at most one retry is queued per target at
            // a time.
            if (!destroyed && scheduledRetries.add(target)) {
                Integer num = (Integer) retryAttempts.get(target);
                int attempt = num == null ? 0 : num.intValue();
                retryAttempts.put(target, attempt + 1);
                // Exponential backoff capped at 30 s.
                long delay = (1L << (attempt > 6 ? 6 : attempt)) * 500L;
                long delayMs = delay > 30_000L ? 30_000L : delay;
                Runnable retry = new CleanupTask(this, target, 0);
                mainHandler.postDelayed(retry, delayMs);
            }
            return ResultKt.createFailure(failure);
        }
        // Success clears the cleanup flag and the backoff state, so a later failure starts again
        // from 500 ms.
        TargetRegistry.setTargetCleanup(target, false);
        retryAttempts.remove(target);
        scheduledRetries.remove(target);
        return Unit.INSTANCE;
    }

    /**
     * Closes one native session. On failure the session is recorded as an orphan in both this
     * service and TargetRegistry, and a close retry is posted. On success every trace of it is
     * removed.
     */
    public final Object closeSession(String sessionId) {
        Object close = GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A(sessionId);
        if (close instanceof Result.Failure) {
            orphanedSessions.add(sessionId);
            TargetRegistry.cleanupSessions.add(sessionId);
            TargetRegistry.refreshHasTargets();
            // The backoff matches deactivateTarget: 500 ms doubling per attempt, capped at 30 000
            // ms, with at most one retry queued per session.
            if (!destroyed && scheduledSessionCloses.add(sessionId)) {
                Integer num = (Integer) sessionRetryAttempts.get(sessionId);
                int attempt = num == null ? 0 : num.intValue();
                sessionRetryAttempts.put(sessionId, attempt + 1);
                long delay = (1L << (attempt > 6 ? 6 : attempt)) * 500L;
                long delayMs = delay > 30_000L ? 30_000L : delay;
                Runnable retry = new CleanupTask(this, sessionId, 1);
                mainHandler.postDelayed(retry, delayMs);
            }
            // The original failure result is returned, so callers can attach it to their own
            // error.
            return close;
        }
        orphanedSessions.remove(sessionId);
        TargetRegistry.cleanupSessions.remove(sessionId);
        TargetRegistry.refreshHasTargets();
        sessionRetryAttempts.remove(sessionId);
        scheduledSessionCloses.remove(sessionId);
        return Unit.INSTANCE;
    }

    /**
     * Removes every stored always-armed key, which also disables arming on a null-intent restart.
     * A false commit or a thrown exception becomes a Result failure.
     */
    public final Object clearConfiguration() {
        Object cleared;
        try {
            SharedPreferences preferences = getSharedPreferences("galnerio_always_armed", 0);
            cleared = preferences.edit()
                    .remove("enabled")
                    .remove("targets")
                    .remove("rearm_pending")
                    .commit() ? Unit.INSTANCE : null;
            if (cleared == null) {
                throw new IllegalStateException("SENTINEL_CONFIGURATION_CLEAR_FAILED");
            }
        } catch (Throwable error) {
            cleared = ResultKt.createFailure(error);
        }
        return cleared;
    }

    /**
     * A "detected" status is emitted only the first time its target is added to detectedTargets.
     * Later detections are dropped while the target stays there. A detected event is queued to the
     * runner first; if that fails, the event is rewritten as an error before delivery.
     */
    public final void emitSinapseEvent(
            String target,
            String requestId,
            String sourceCommand,
            JSONObject signal,
            String status,
            String failureCode
    ) {
        try {
            // The set is only added to here. A target is never removed from detectedTargets in
            // this class, so each target can report "detected" once per service instance.
            if (stopped || (status.equals("detected") && !detectedTargets.add(target))) {
                return;
            }
            long detectedAt = System.currentTimeMillis();
            Ref.BooleanRef runnerEnqueued = new Ref.BooleanRef();
            // The event id doubles as the pendingDeliveries key. A timeout event is typed
            // "sentinel.timeout", and every other status becomes "sentinel." plus the status.
            JSONObject event = new JSONObject()
                    .put("event_id", "sentinel_" + UUID.randomUUID())
                    .put("type", status.equals("timeout") ? "sentinel.timeout" : "sentinel." + status)
                    .put("command", sourceCommand)
                    .put("request_id", requestId)
                    .put("detected_at", detectedAt)
                    .put("status", status)
                    .put(
                            "message",
                            status.equals("timeout")
                                    ? "Sentinela encerrada sem detecção."
                                    : status.equals("error")
                                    ? "Sentinela interrompida por erro nativo."
                                    : signal == null
                                    ? "Evento de sentinela."
                                    : "Sinapse " + signal.optString("section").toUpperCase(Locale.ROOT)
                                    + " detectada por " + signal.optString("source") + "."
                    )
                    .put("raw_stored", false)
                    .put("error", failureCode == null ? JSONObject.NULL : failureCode);
            // getString and getDouble throw when a field is missing. The catch below rethrows that
            // exception unchanged.
            if (signal != null) {
                event.put("section", signal.getString("section"))
                        .put("action", signal.getString("action"))
                        .put("source", signal.getString("source"))
                        .put("confidence", signal.getDouble("confidence"));
            }
            if (status.equals("detected")) {
                // Only a detected event is queued to the native runner outbox. Errors and timeouts
                // skip this step.
                Object enqueued = GalnerioRustBridge.INSTANCE.enqueue_runner_event_gIAlu_s(
                        "run:runner/on-sinapse",
                        event.toString()
                );
                if (enqueued instanceof Result.Failure) {
                    Throwable enqueueFailure = exceptionOrNull(enqueued);
                    if (enqueueFailure == null) {
                        enqueueFailure = new IllegalStateException("SENTINEL_EVENT_ENQUEUE_FAILED");
                    }
                    GalnerioCrashVault.record(
                            "always_armed.enqueue",
                            enqueueFailure,
                            false
                    );
                    String eventFailureCode = enqueueFailure.getMessage();
                    if (eventFailureCode == null) {
                        eventFailureCode = "SENTINEL_EVENT_ENQUEUE_FAILED";
                    }
                    // A failed enqueue turns the event into an error in place, so the UI never
                    // shows a detection the runner did not receive.
                    event.put("type", "sentinel.error")
                            .put("status", "error")
                            .put("message", "Sinapse rejeitada porque o outbox nativo falhou.")
                            .put("error", eventFailureCode)
                            .put("runner_enqueued", false);
                } else {
                    runnerEnqueued.element = true;
                    event.put("runner_enqueued", true);
                }
            }
            // On Android, optString yields "null" for JSONObject.NULL, so that text, blank strings
            // and a JSON null all mean no error.
            String eventFailureCode = event.optString("error");
            if (event.isNull("error") || StringsKt.isBlank(eventFailureCode)
                    || eventFailureCode.equals("null")) {
                eventFailureCode = null;
            }
            // The error is reduced to a code, for example "SENTINEL_EVENT_ENQUEUE_FAILED: io" to
            // "SENTINEL_EVENT_ENQUEUE_FAILED".
            event.put("error", normalizeErrorCode(eventFailureCode) == null
                    ? JSONObject.NULL
                    : normalizeErrorCode(eventFailureCode));
            // Defaults 8 keeps the rearm target, the enqueue flag and the HandleDescriptor as
            // passed, and sets the persisted argument to false.
            deliverEvent(
                    this,
                    event,
                    status.equals("detected") ? target : null,
                    runnerEnqueued.element,
                    new HandleDescriptor(runnerEnqueued, this, target, requestId, sourceCommand),
                    8
            );
        } catch (Throwable error) {
            // sneakyThrow rethrows checked JSON exceptions without wrapping them.
            throw sneakyThrow(error);
        }
    }

    /**
     * Builds a "sentinel.service.<status>" event with a snapshot of the TargetRegistry lists, then
     * delivers it without rearming.
     */
    public final void emitServiceEvent(
            String requestId,
            String sourceCommand,
            String status,
            List requestedTargets,
            String failureCode
    ) {
        try {
            if (stopped) return;
            JSONObject event = new JSONObject()
                    .put("event_id", "sentinel_" + UUID.randomUUID())
                    .put("type", "sentinel.service." + status)
                    .put("command", sourceCommand)
                    .put("request_id", requestId)
                    .put("detected_at", System.currentTimeMillis())
                    .put("status", status)
                    .put(
                            "message",
                            status.equals("started")
                                    ? "Serviço de sentinela ativado."
                                    : status.equals("stopped")
                                    ? "Serviço de sentinela desativado."
                                    : "Serviço de sentinela terminou com falha de limpeza."
                    )
                    .put("requested_targets", new JSONArray(requestedTargets))
                    .put("active_targets", new JSONArray(TargetRegistry.getActiveTargets()))
                    .put("starting_targets", new JSONArray(TargetRegistry.getStartingTargets()))
                    .put("cleanup_targets", new JSONArray(TargetRegistry.getCleanupTargets()));
            Set cleanupSessions = TargetRegistry.cleanupSessions;
            int cleanupSessionCount;
            // The size is read under the set's own monitor, the same lock buildNotification takes.
            synchronized (cleanupSessions) {
                cleanupSessionCount = cleanupSessions.size();
            }
            event.put("cleanup_session_count", cleanupSessionCount)
                    .put("service_running", TargetRegistry.hasTargets)
                    .put("raw_stored", false)
                    .put("error", normalizeErrorCode(failureCode) == null ? JSONObject.NULL : normalizeErrorCode(failureCode));
            // Defaults 30 sets bits 2, 4, 8 and 16: no rearm target, rearm false, persisted false
            // and a DefaultCompletion.
            deliverEvent(this, event, null, false, null, 30);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Errors use an empty target and status "error", so the once-per-target detected filter never
     * drops them.
     */
    public final void emitErrorEvent(String requestId, String sourceCommand, String errorCode) {
        emitSinapseEvent("", requestId, sourceCommand, null, "error", errorCode);
    }

    /**
     * Each set bit of {@code defaults} replaces the matching argument with its default:
     * 2 the rearm target, 4 the enqueued flag, 8 the persisted flag, 16 the completion.
     */
    public static void deliverEvent(
            GalnerioAlwaysArmedService service,
            JSONObject event,
            String targetToRearm,
            boolean canRearm,
            HandleDescriptor completion,
            int defaults
    ) {
        // For example, defaults 18 from the ledger restore sets bits 16 and 2, so there is no
        // rearm target and a DefaultCompletion is used, while rearm keeps its argument and
        // persisted becomes true.
        String rearmTarget = (defaults & 2) != 0 ? null : targetToRearm;
        boolean rearm = (defaults & 4) != 0 ? false : canRearm;
        boolean persisted = (defaults & 8) == 0;
        Function0 onDelivered = (defaults & 0x10) != 0 ? new DefaultCompletion(0) : completion;
        if (!stopped) {
            String eventId = event.optString("event_id");
            // Blank ids and ids still pending are dropped, so an event already in flight is not
            // queued twice.
            if (!StringsKt.isBlank(eventId) && !service.pendingDeliveries.containsKey(eventId)) {
                service.pendingDeliveries.put(
                        eventId,
                        new StrategyEntry(event.toString(), rearmTarget, rearm, onDelivered, persisted)
                );
                service.deliverPending(eventId);
            }
        }
    }

    /**
     * Writes the entry to the delivery ledger once, then hands it to asynchronous UI delivery.
     * entry.stopped keeps a second call from launching another delivery for the same entry.
     */
    public final void deliverPending(String eventId) {
        if (stopped) return;
        StrategyEntry entry = (StrategyEntry) pendingDeliveries.get(eventId);
        if (entry != null && !entry.stopped) {
            DelayedTask job = entry.job;
            if (job != null) {
                // Any pending retry is cancelled first, because this call is the delivery attempt.
                mainHandler.removeCallbacks(job);
            }
            entry.job = null;
            // entry.active records a successful ledger write, so a retry after a later failure
            // does not append the event again.
            if (!entry.active) {
                Object persisted;
                try {
                    Context applicationContext = getApplicationContext();
                    DeliveryLedger.appendEvent(applicationContext, entry.key);
                    persisted = Unit.INSTANCE;
                } catch (Throwable error) {
                    persisted = ResultKt.createFailure(error);
                }
                if (persisted instanceof Result.Failure) {
                    reportError(
                            "always_armed.ui_delivery_ledger",
                            "SENTINEL_DELIVERY_LEDGER_PERSIST_FAILED",
                            exceptionOrNull(persisted)
                    );
                    // A failed ledger write leaves entry.stopped false, so the retry can reach
                    // this point again.
                    scheduleDeliveryRetry(eventId, entry);
                    return;
                }
                entry.active = true;
            }
            entry.stopped = true;
            Context applicationContext2 = getApplicationContext();
            // TaskCallable runs with the entry, and UiDeliveryCallback receives the event id and
            // entry once the runtime core is ready.
            RuntimeCoreReadiness.INSTANCE.launchAsync(
                    applicationContext2,
                    "always_armed.ui_delivery",
                    new TaskCallable(3, entry),
                    new UiDeliveryCallback(this, eventId, entry)
            );
        }
    }

    /**
     * Replays events left in the DeliveryLedger through deliverEvent. A read failure is only
     * reported, and restored still stays true.
     */
    public final void restoreDeliveryLedger() {
        if (!restored) {
            restored = true;
            Object events;
            try {
                Context applicationContext = getApplicationContext();
                events = DeliveryLedger.readEventStrings(applicationContext);
            } catch (Throwable error) {
                events = ResultKt.createFailure(error);
            }
            Throwable eventFailure = exceptionOrNull(events);
            if (eventFailure != null) {
                reportError(
                        "always_armed.ui_delivery_ledger_restore",
                        "SENTINEL_DELIVERY_LEDGER_READ_FAILED",
                        eventFailure
                );
            } else {
                List eventPayloads = (List) events;
                // Replayed events keep the service alive, so the foreground is entered again with
                // the currently active targets and their types.
                if (!eventPayloads.isEmpty()) {
                    startForegroundWithTypes(new ArrayList(activeTargets.keySet()));
                }
                for (String eventPayload : (List<String>) eventPayloads) {
                    Object parsed;
                    try {
                        parsed = new JSONObject(eventPayload);
                    } catch (Throwable error) {
                        parsed = ResultKt.createFailure(error);
                    }
                    JSONObject event = parsed instanceof Result.Failure ? null : (JSONObject) parsed;
                    if (event == null) {
                        reportError(
                                "always_armed.ui_delivery_ledger_restore",
                                "SENTINEL_DELIVERY_LEDGER_EVENT_INVALID",
                                exceptionOrNull(parsed)
                        );
                        continue;
                    }
                    // Only a detected event already enqueued to the runner may rearm. Defaults 18
                    // supplies no rearm target and a DefaultCompletion.
                    deliverEvent(
                            this,
                            event,
                            null,
                            Intrinsics.areEqual(event.optString("type"), "sentinel.detected")
                                    && event.optBoolean("runner_enqueued", false),
                            null,
                            18
                    );
                }
            }
        }
    }

    /**
     * Retries deliverPending with a 1 000 ms base. For example, attempt 0 waits 1 000 ms, attempt
     * 4 waits 16 000 ms, and attempt 5 or later computes 32 000 ms, which is capped to 30 000 ms.
     */
    public final void scheduleDeliveryRetry(String eventId, StrategyEntry entry) {
        if (!stopped && !destroyed) {
            int attempt = entry.attempts;
            entry.attempts = attempt + 1;
            long delay = (1L << (attempt > 6 ? 6 : attempt)) * 1_000L;
            long delayMs = delay > 30_000L ? 30_000L : delay;
            DelayedTask retry = new DelayedTask(entry, this, eventId, 6);
            // The job is stored on the entry so that deliverPending can cancel it when delivery is
            // attempted sooner.
            entry.job = retry;
            mainHandler.postDelayed(retry, delayMs);
        }
    }

    /**
     * Sends a raw sentinel reading to the native normalizer for the target's session. Every
     * outcome is handed to the main thread as a CandidateTask: a failure, an invalid candidate, or
     * a parsed signal.
     */
    public final void normalizeCandidate(String target, String requestId, String sourceCommand, double delta, double disagreement) {
        // A candidate from a request that no longer owns the target is ignored, which covers late
        // callbacks after a stop or a replacement.
        if (!Intrinsics.areEqual(targetRequestIds.get(target), requestId)) {
            return;
        }
        String sessionId = (String) targetSessionIds.get(target);
        if (sessionId == null) {
            return;
        }
        Object normalized = GalnerioRustBridge.INSTANCE.normalize_sentinel_BWLJW6A(sessionId, target, delta, disagreement);
        if (normalized instanceof Result.Failure) {
            Throwable failure = exceptionOrNull(normalized);
            if (failure == null) {
                failure = new IllegalStateException("SENTINEL_NORMALIZATION_FAILED");
            }
            GalnerioCrashVault.record(
                    "always_armed.normalize_candidate:" + target,
                    failure,
                    false
            );
            mainHandler.post(new CandidateTask(this, target, requestId, failure, sourceCommand, 2));
            return;
        }
        String candidate = (String) normalized;
        // A null candidate means the normalizer produced nothing to report, so no event follows.
        if (candidate == null) {
            return;
        }
        // Only these six sections are passed to SignalParser. A null result is reported as
        // INVALID_NORMALIZED_SENTINEL_CANDIDATE.
        JSONObject signal = SignalParser.parseSignal(candidate, SetsKt.setOf(new String[]{
            "gyro.rotation",
            "accelerometer.motion",
            "rotation.vector",
            "significant.motion",
            "audio.sound",
            "camera.motion"
        }));
        if (signal == null) {
            Throwable failure = new IllegalStateException("INVALID_NORMALIZED_SENTINEL_CANDIDATE");
            GalnerioCrashVault.record(
                    "always_armed.validate_candidate:" + target,
                    failure,
                    false
            );
            mainHandler.post(new CandidateTask(this, target, requestId, failure, sourceCommand, 3));
        } else {
            mainHandler.post(new CandidateTask(this, target, requestId, sourceCommand, signal, 4));
        }
    }

    /**
     * Refreshes the foreground notification while anything is held. When nothing is held, an
     * UpdateNotificationTask is posted to the main handler instead.
     */
    public final void updateNotification() {
        if (activeTargets.isEmpty()
                && targetSessionIds.isEmpty()
                && orphanedSessions.isEmpty()
                && pendingDeliveries.isEmpty()) {
            mainHandler.post(new UpdateNotificationTask(7, this));
            return;
        }
        getSystemService(NotificationManager.class)
                .notify(9928, buildNotification());
    }

    /**
     * Stops the service only when every kind of held work is gone. persistentTargets is not
     * checked here, but a running persistent target is still in activeTargets.
     */
    public final void stopIfIdle() {
        if (!restoreScheduled
                && startIds.isEmpty()
                && activeTargets.isEmpty()
                && targetSessionIds.isEmpty()
                && orphanedSessions.isEmpty()
                && pendingTargets.isEmpty()
                && pendingDeliveries.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * 2 is START_NOT_STICKY and 1 is START_STICKY. A sticky restart arrives with a null intent and
     * is re-armed from preferences.
     */
    public final int resolveStartMode() {
        return startIds.isEmpty()
                && persistentTargets.isEmpty()
                && activeTargets.isEmpty()
                && pendingDeliveries.isEmpty()
                ? 2
                : 1;
    }

    /**
     * Picks one line of text by priority: active targets, then starting targets, then cleanup
     * targets, then orphaned-session cleanup, and finally a preparing message.
     */
    public final Notification buildNotification() {
        Collection activeTargets = TargetRegistry.getActiveTargets();
        Collection startingTargets = TargetRegistry.getStartingTargets();
        Collection cleanupTargets = TargetRegistry.getCleanupTargets();
        String content;
        if (!activeTargets.isEmpty()) {
            content = "Watchers ativos: " + String.join(", ", activeTargets);
        } else if (!startingTargets.isEmpty()) {
            content = "Preparando: " + String.join(", ", startingTargets);
        } else if (!cleanupTargets.isEmpty()) {
            content = "Finalizando: " + String.join(", ", cleanupTargets);
        } else {
            Set cleanupSessions = TargetRegistry.cleanupSessions;
            synchronized (cleanupSessions) {
                content = cleanupSessions.size() > 0
                        ? "Finalizando sessão sensorial nativa"
                        : "Preparando serviço sensorial";
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "always_armed_service_channel");
        builder.setContentTitle("Galnerio Sentinela");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Returns null for an empty list. Otherwise every failure is attached to a single exception
     * carrying the given message.
     */
    public static IllegalStateException combineFailures(String message, ArrayList failures) {
        if (failures.isEmpty()) {
            return null;
        }
        IllegalStateException failure = new IllegalStateException(message);
        Iterator iterator = failures.iterator();
        while (iterator.hasNext()) {
            failure.addSuppressed((Throwable) iterator.next());
        }
        return failure;
    }

    /**
     * Splits the "targets" extra on commas, trims each part and drops empty ones. Duplicates are
     * kept, so "gyro, gyro" yields two entries.
     */
    public static List parseTargets(Intent intent) {
        String raw = intent == null ? null : intent.getStringExtra("targets");
        if (raw == null) {
            return Collections.emptyList();
        }
        List parts = Arrays.asList(raw.split(",", -1));
        ArrayList trimmed = new ArrayList(parts.size());
        for (String part : (Iterable<String>) parts) {
            trimmed.add(StringsKt.trim((CharSequence) part).toString());
        }
        ArrayList nonEmpty = new ArrayList();
        for (Object element : trimmed) {
            String value = (String) element;
            if (value.length() > 0) {
                nonEmpty.add(element);
            }
        }
        return CollectionsKt.toList(nonEmpty);
    }

    public static String normalizeErrorCode(String errorCode) {
        String code = null;
        if (errorCode != null) {
            // Only the part before the first ':' is kept.
            int delimiter = errorCode.indexOf(':');
            // For example, " TIMEOUT_X : detail" keeps "TIMEOUT_X", while "bad code" fails the
            // pattern and becomes "SENTINEL_RUNTIME_FAILED". A blank head yields null.
            String head = delimiter != -1 ? errorCode.substring(0, delimiter) : errorCode;
            code = StringsKt.trim((CharSequence) head).toString();
        }
        return code == null || code.length() <= 0
                ? null
                : sentinelCodePattern.matches(code)
                ? code
                : "SENTINEL_RUNTIME_FAILED";
    }

    /**
     * Any value other than a Result.Failure yields null, including Unit and successful results.
     */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }

    /**
     * The code becomes the recorded exception's message, and the underlying cause, when present,
     * is attached as suppressed.
     */
    public static void reportError(String source, String code, Throwable detail) {
        Throwable failure = new IllegalStateException(code);
        if (detail != null) {
            failure.addSuppressed(detail);
        }
        GalnerioCrashVault.record(source, failure, false);
    }

    /**
     * Type erasure makes the cast unchecked, so the original Throwable is thrown as it is. The
     * RuntimeException return type only lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
