/*
 * Robolectric tests that drive the always-armed service through onStartCommand intents and then
 * watch its effects. The effects checked are events queued for UI delivery, sessions opened on the
 * bridge shadow, sensor listeners, notification 9928, broadcasts, the delivery ledger and saved
 * preferences. The helpers build intents, poll the main looper until a condition holds, and pick a
 * request's nth delivered event. Each test ends by waiting for the service to go idle or stop
 * itself before the next setUp resets the static state.
 */
package com.galnerio.client.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.UserManager;

import com.galnerio.client.runtime.RuntimeBootstrap;
import com.galnerio.client.runtime.RuntimeBootstrapSnapshot;
import com.galnerio.client.runtime.RuntimeBootstrapState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import host.AndroidKeyStoreProvider;
import host.ShadowGalnerioRustBridge;
import sentinel.DeliveryLedger;
import sentinel.TargetRegistry;

@RunWith(RobolectricTestRunner.class)
public class GalnerioAlwaysArmedServiceTest {
    private Application app;

    @Before
    public void setUp() {
        // A fresh process on an arm64 device, as StartExample.emulateDevice sets it up.
        synchronized (RuntimeBootstrap.LOCK) {
            // Both ready flags false and an IDLE snapshot mark the runtime core as not yet
            // started.
            RuntimeBootstrap.storageReady = false;
            RuntimeBootstrap.tauriStarted = false;
            RuntimeBootstrap.snapshot = new RuntimeBootstrapSnapshot(RuntimeBootstrapState.IDLE, null, null, true,
                    "boot_pending", null, 0L, "android_unknown", "unknown", "unknown", 0L);
        }
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        app = RuntimeEnvironment.getApplication();
        // The user is reported unlocked, so credential-protected storage can be opened.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        AndroidKeyStoreProvider.install();
        // The registry's collections are static; they are cleared and refreshed here so every test
        // starts with no active, starting or cleanup entries.
        TargetRegistry.activeTargets.clear();
        TargetRegistry.startingTargets.clear();
        TargetRegistry.cleanupTargets.clear();
        TargetRegistry.cleanupSessions.clear();
        TargetRegistry.refreshHasTargets();
    }

    /**
     * action is appended to the package prefix, for example SENTINEL_START. targets is passed raw,
     * so comma lists with spaces reach the service unchanged.
     */
    private static Intent sentinel(String action, String targets, String requestId) {
        return new Intent(RuntimeEnvironment.getApplication(), GalnerioAlwaysArmedService.class)
                .setAction("com.galnerio.client." + action).putExtra("targets", targets).putExtra("request_id", requestId);
    }

    /** Runs the main looper while the runtime core's worker goes on, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 20 s wall-clock cap. Each pass idles the main looper so posted callbacks run, and the
        // 10 ms sleep gives background threads time between checks.
        long deadline = System.currentTimeMillis() + 20000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10L);
        }
    }

    private String notificationText() {
        // String.valueOf turns a missing text into "null" instead of throwing.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9928);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The sentinel events of a request that reached the UI delivery queue, in order. */
    private static List<JSONObject> delivered(String requestId) {
        List<JSONObject> events = new ArrayList<>();
        // Read under the class monitor, since this map is read while the service is still running.
        synchronized (ShadowGalnerioRustBridge.class) {
            for (ShadowGalnerioRustBridge.Delivery delivery : ShadowGalnerioRustBridge.deliveries.values()) {
                if (requestId.equals(delivery.payload.optString("request_id"))) {
                    events.add(delivery.payload);
                }
            }
        }
        return events;
    }

    private static JSONObject awaitEvent(String requestId, int count) throws InterruptedException {
        // count is 1-based: awaitEvent(id, 3) waits for at least three events and returns the one
        // at index 2.
        await(() -> delivered(requestId).size() >= count);
        return delivered(requestId).get(count - 1);
    }

    private GalnerioAlwaysArmedService start(Intent intent) {
        // create() runs only onCreate, so onStartCommand is called here by hand with start id 1;
        // later starts in a test pass their own ids.
        ServiceController<GalnerioAlwaysArmedService> controller =
                Robolectric.buildService(GalnerioAlwaysArmedService.class, intent).create();
        controller.get().onStartCommand(intent, 0, 1);
        return controller.get();
    }

    private static SensorManager sensors() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    @Test
    public void aTimedGyroStartReportsADetectionThenTimesOut() throws Exception {
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors()).addSensor(gyro);
        // timeout_ms 5000 is accepted, unlike the 4000 refused in the next test, and
        // rust_session_id names the session the bridge must open.
        GalnerioAlwaysArmedService service = start(sentinel("SENTINEL_START", "gyro", "req_gyro")
                .putExtra("rust_session_id", "diagnostics_gyro").putExtra("timeout_ms", 5000L));
        // An empty startIds means the runtime-ready callback has run, so the gyro is armed by now.
        await(() -> service.startIds.isEmpty());
        assertEquals("Watchers ativos: gyro", notificationText());
        assertTrue(ShadowGalnerioRustBridge.openSessions.contains("diagnostics_gyro"));
        assertEquals(1, shadowOf(sensors()).getListeners().size());

        // This first reading becomes a hold with confidence 0.9, the gyro minimum passed through
        // ScoreForwarder; the later 4, 0, 0 reading becomes a press.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyro, new float[]{0.5f, -2f, 1f}).build());
        JSONObject detected = awaitEvent("req_gyro", 1);
        assertEquals("sentinel.detected", detected.getString("type"));
        assertEquals("run:diagnostics/sentinel/start", detected.getString("command"));
        assertEquals("ps", detected.getString("section"));
        assertEquals("hold", detected.getString("action"));
        assertEquals("gyro.rotation", detected.getString("source"));
        assertEquals(0.9, detected.getDouble("confidence"), 1e-9);
        assertTrue(detected.getBoolean("runner_enqueued"));
        // The most recent runner event must be the on-sinapse command carrying this detection's
        // event id.
        String runnerEvent = ShadowGalnerioRustBridge.runnerEvents.get(ShadowGalnerioRustBridge.runnerEvents.size() - 1);
        assertTrue(runnerEvent, runnerEvent.startsWith("run:runner/on-sinapse|")
                && runnerEvent.contains(detected.getString("event_id")));
        // Once delivery completes, the latest broadcast carries the same event marked persisted,
        // and the ledger is empty.
        await(() -> service.pendingDeliveries.isEmpty());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.galnerio.client.SENTINEL_EVENT", broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("ui_delivery_persisted", false));
        assertEquals(detected.getString("event_id"), new JSONObject(broadcast.getStringExtra("payload")).getString("event_id"));
        assertTrue(DeliveryLedger.readEventStrings(app).isEmpty());
        // Once delivered, the target may report again (readings are throttled to one per 100 ms).
        Thread.sleep(110L);
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyro, new float[]{4f, 0f, 0f}).build());
        assertEquals("press", awaitEvent("req_gyro", 2).getString("action"));

        // Advancing main-looper time by the full 5000 ms fires the timeout, which removes the
        // listener, closes the session and lets the service stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        JSONObject timeout = awaitEvent("req_gyro", 3);
        assertEquals("sentinel.timeout", timeout.getString("type"));
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains("diagnostics_gyro"));
        assertTrue(TargetRegistry.getActiveTargets().isEmpty());
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRequestThatCannotRunIsRefusedAndWhatItStartedIsUndone() throws Exception {
        // Both sensors exist, so every refusal below comes from the request itself or from
        // registration, not from a missing sensor.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        // Session count before the refusals; the same count afterwards means none of them opened a
        // session.
        int sessions = ShadowGalnerioRustBridge.openSessions.size();
        GalnerioAlwaysArmedService service = start(sentinel("SENTINEL_START", "gyro", "req_p").putExtra("persistent", true));
        // A persistent request may hold only low-power targets, so gyro is refused.
        assertEquals("PERSISTENT_SENTINEL_TARGET_NOT_LOW_POWER", awaitEvent("req_p", 1).getString("error"));
        service.onStartCommand(sentinel("SENTINEL_START", "gyro", "req_t").putExtra("timeout_ms", 4000L), 0, 2);
        assertEquals("SENTINEL_TIMEOUT_INVALID", awaitEvent("req_t", 1).getString("error"));
        // One unknown name in the list, even after a space, refuses the whole request.
        service.onStartCommand(sentinel("SENTINEL_START", "gyro, foo", "req_u"), 0, 3);
        assertEquals("UNKNOWN_SENTINEL_TARGET", awaitEvent("req_u", 1).getString("error"));
        assertEquals(sessions, ShadowGalnerioRustBridge.openSessions.size());

        // The camera is refused without its permission: the gyro this request armed is stopped again.
        service.onStartCommand(sentinel("SENTINEL_START", "gyro,camera", "req_c").putExtra("rust_session_id", "session_c"), 0, 4);
        JSONObject refused = awaitEvent("req_c", 1);
        assertEquals("sentinel.error", refused.getString("type"));
        // The session and the gyro listener this request had set up are both gone, and no target
        // stays active.
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains("session_c"));
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        assertTrue(service.activeTargets.isEmpty());

        // Significant motion cannot be armed on this host: nothing is saved for a restart.
        service.onStartCommand(sentinel("SENTINEL_START", "significant_motion", "req_s")
                .putExtra("persistent", true).putExtra("rust_session_id", "session_s"), 0, 5);
        assertEquals("SIGNIFICANT_MOTION_REGISTRATION_FAILED", awaitEvent("req_s", 1).getString("error"));
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains("session_s"));
        // No enabled key means a refused persistent request saves nothing a restart could re-arm.
        assertFalse(app.getSharedPreferences("galnerio_always_armed", 0).contains("enabled"));
        // startForeground now throws. onStartCommand returns 2, which is Service.START_NOT_STICKY,
        // and the error event carries only the code before the colon.
        shadowOf(service).setThrowInStartForeground(new IllegalStateException("FOREGROUND_NOT_ALLOWED: background"));
        assertEquals(2, service.onStartCommand(sentinel("SENTINEL_START", "gyro", "req_f"), 0, 6));
        assertEquals("FOREGROUND_NOT_ALLOWED", awaitEvent("req_f", 1).getString("error"));
        // Waits for the error events to be delivered and the start ids to clear before expecting
        // the self stop.
        await(() -> service.pendingDeliveries.isEmpty() && service.startIds.isEmpty());
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anNfcTargetTurnsActiveOnItsOwnRequestsReadySignalAndStopsOnRequest() throws Exception {
        // Built without an intent; every start below goes through onStartCommand with its own
        // start id.
        ServiceController<GalnerioAlwaysArmedService> controller = Robolectric.buildService(GalnerioAlwaysArmedService.class).create();
        GalnerioAlwaysArmedService service = controller.get();
        // The reader reports ready before the service has activated the target: the signal is parked.
        service.onStartCommand(sentinel("SENTINEL_START", "nfc", "req_n").putExtra("rust_session_id", "session_n"), 0, 1);
        // The padded " nfc " still matches the nfc target, and the signal is parked under the
        // request id that sent it.
        service.onStartCommand(sentinel("SENTINEL_TARGET_READY", " nfc ", "req_n"), 0, 2);
        assertEquals("req_n", service.pendingTargets.get("nfc"));
        // Once the start finishes, the parked signal from the same request turns nfc active.
        await(() -> service.startIds.isEmpty());
        assertEquals(Collections.singletonList("nfc"), TargetRegistry.getActiveTargets());
        assertEquals("Watchers ativos: nfc", notificationText());

        // With acknowledge_command set, a stopped event is emitted that lists the requested
        // targets and the active ones left, here none.
        service.onStartCommand(sentinel("SENTINEL_STOP", "nfc", "req_stop")
                .putExtra("source_command", "run:diagnostics/sentinel/stop").putExtra("acknowledge_command", true), 0, 3);
        JSONObject stopped = awaitEvent("req_stop", 1);
        assertEquals("sentinel.service.stopped", stopped.getString("type"));
        assertEquals(new JSONArray().put("nfc").toString(), stopped.getJSONArray("requested_targets").toString());
        assertEquals(0, stopped.getJSONArray("active_targets").length());
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains("session_n"));

        // An nfc target not yet ready stays "starting"; a ready signal of another request changes nothing.
        service.onStartCommand(sentinel("SENTINEL_START", "nfc", "req_m"), 0, 4);
        await(() -> service.startIds.isEmpty());
        // A ready signal from another request id is ignored: nfc stays in the starting list, and
        // the notification shows the preparing text.
        service.onStartCommand(sentinel("SENTINEL_TARGET_READY", "nfc", "req_other"), 0, 5);
        assertEquals(Collections.singletonList("nfc"), TargetRegistry.getStartingTargets());
        assertEquals("Preparando: nfc", notificationText());
        // Handled inside onStartCommand itself: the target is active right after the call, with no
        // looper idling.
        service.onStartCommand(sentinel("SENTINEL_TARGET_READY", "nfc", "req_m"), 0, 6);
        assertEquals(Collections.singletonList("nfc"), TargetRegistry.getActiveTargets());

        // A parked signal that no activation takes expires after 5 s.
        service.onStartCommand(sentinel("SENTINEL_STOP", "nfc", "req_stop2"), 0, 7);
        // With no nfc start pending, the signal is parked; advancing main-looper time by 5 s drops
        // it.
        service.onStartCommand(sentinel("SENTINEL_TARGET_READY", "nfc", "req_late"), 0, 8);
        assertEquals("req_late", service.pendingTargets.get("nfc"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.pendingTargets.isEmpty());
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRestartRedeliversTheLedgerAndRearmsTheSavedTargetsUntilAPersistentStop() throws Exception {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        SharedPreferences prefs = app.getSharedPreferences("galnerio_always_armed", 0);
        // Saved state as a restart finds it: enabled, with two targets of which only
        // significant_motion may be re-armed.
        prefs.edit().putBoolean("enabled", true).putString("targets", "significant_motion, gyro").commit();
        String earlier = new JSONObject().put("event_id", "sentinel_earlier").put("type", "sentinel.detected")
                .put("command", "#always-armed").put("request_id", "req_earlier").put("detected_at", 1L)
                .put("status", "detected").put("raw_stored", false).put("runner_enqueued", true).toString();
        // A detected event already in the ledger must be delivered again with its original event
        // id.
        DeliveryLedger.appendEvent(app, earlier);

        GalnerioAlwaysArmedService service = start(new Intent(app, GalnerioAlwaysArmedService.class)
                .setAction("com.galnerio.client.SENTINEL_RESTORE"));
        // The saved low-power target is re-armed as an "#always-armed" request (and refused on this host).
        await(() -> service.startIds.isEmpty() && service.pendingDeliveries.isEmpty() && !service.restoreScheduled);
        assertEquals("sentinel_earlier", awaitEvent("req_earlier", 1).getString("event_id"));
        assertTrue(DeliveryLedger.readEventStrings(app).isEmpty());
        boolean rearmed = false;
        // Looks for the re-arm's refusal: an #always-armed error event under a generated
        // always_armed_restore_ request id.
        synchronized (ShadowGalnerioRustBridge.class) {
            for (ShadowGalnerioRustBridge.Delivery delivery : ShadowGalnerioRustBridge.deliveries.values()) {
                rearmed |= "#always-armed".equals(delivery.payload.optString("command"))
                        && "SIGNIFICANT_MOTION_REGISTRATION_FAILED".equals(delivery.payload.optString("error"))
                        && delivery.payload.optString("request_id").startsWith("always_armed_restore_");
            }
        }
        assertTrue(rearmed);

        // A persistent stop with an empty target list clears both saved keys.
        service.onStartCommand(sentinel("SENTINEL_STOP", "", "req_clear").putExtra("persistent", true), 0, 2);
        assertFalse(prefs.contains("enabled") || prefs.contains("targets"));
        // With nothing saved, a sticky restart has nothing to re-arm.
        service.onStartCommand(null, 0, 3);
        await(() -> service.startIds.isEmpty());
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aMicrophoneTargetReportsSoundUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Each read waits 20 ms and returns two samples, 100 and -16384 (half of the 16-bit full
        // scale); an interrupt yields zero samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    return 0;
                }
                audioData[offsetInShorts] = 100;
                audioData[offsetInShorts + 1] = -16384;
                return 2;
            }
        });
        // An event left from before is redelivered: that puts the service in the foreground again.
        DeliveryLedger.appendEvent(app, new JSONObject().put("event_id", "sentinel_mic0").put("type", "sentinel.timeout")
                .put("command", "#always-armed").put("request_id", "req_mic0").put("detected_at", 1L)
                .put("status", "timeout").put("raw_stored", false).toString());
        GalnerioAlwaysArmedService service = start(sentinel("SENTINEL_START", "microphone", "req_mic")
                .putExtra("rust_session_id", "session_mic"));
        awaitEvent("req_mic0", 1);
        // Both flags show the ledger restore has run before the microphone detection is checked.
        await(() -> service.restored && !service.restoreScheduled);
        // For this sample pattern the detection is expected in section si, with source audio.sound
        // and confidence 0.85.
        JSONObject detected = awaitEvent("req_mic", 1);
        assertEquals("sentinel.detected", detected.getString("type"));
        assertEquals("audio.sound", detected.getString("source"));
        assertEquals("si", detected.getString("section"));
        assertEquals(0.85, detected.getDouble("confidence"), 1e-9);
        // The microphone type must be among the foreground service types now in use.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                service.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);

        // Stopping an active target is immediate: activeTargets is empty and the session is closed
        // right after the call.
        service.onStartCommand(sentinel("SENTINEL_STOP", "microphone", "req_mic_stop"), 0, 2);
        assertTrue(service.activeTargets.isEmpty());
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains("session_mic"));
        // Cleared so that no later test reads these samples.
        ShadowAudioRecord.clearSource();
        await(() -> service.pendingDeliveries.isEmpty() && service.startIds.isEmpty());
    }

    @Test
    public void aSessionThatWillNotCloseIsRetriedWithBackoffAndKeepsTheServiceUp() throws Exception {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        GalnerioAlwaysArmedService service = start(sentinel("SENTINEL_START", "gyro", "req_r")
                .putExtra("rust_session_id", "session_r"));
        await(() -> service.startIds.isEmpty());
        // The core loses the session, so closing it fails until it is back.
        GalnerioRustBridge.INSTANCE.close_sentinel_session_IoAF18A("session_r");

        // Closing fails, so the target moves to cleanup and the notification shows the finishing
        // text.
        service.onStartCommand(sentinel("SENTINEL_STOP", "gyro", "req_r_stop"), 0, 2);
        assertEquals(Collections.singletonList("gyro"), TargetRegistry.getCleanupTargets());
        assertEquals("Finalizando: gyro", notificationText());
        // After 500 ms the close has been tried twice, and the pending cleanup keeps the service
        // from stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Integer.valueOf(2), service.retryAttempts.get("gyro"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The session exists again, so the next retry can close it.
        GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A("session_r");
        // The next retry is due exactly 1000 ms after the 500 ms mark: at 999 ms gyro is still in
        // cleanup, and one more millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(Collections.singletonList("gyro"), TargetRegistry.getCleanupTargets());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(TargetRegistry.getCleanupTargets().isEmpty());
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains("session_r"));
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCameraTargetTurnsActiveOnceCapturingAndEndsWithAnErrorWhenTheCameraIsLost() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        int yuv = ImageFormat.YUV_420_888; // 0x22: the implementation-defined format every camera lists
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        // Only the output configurations and their minimum frame durations are filled (33,333,333
        // ns, about 30 frames per second); the other configuration groups are empty.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(0x22, 640, 480, false), new StreamConfiguration(yuv, 640, 480, false), new StreamConfiguration(yuv, 160, 120, false)},
                new StreamConfigurationDuration[]{new StreamConfigurationDuration(0x22, 640, 480, 33_333_333L),
                        new StreamConfigurationDuration(yuv, 640, 480, 33_333_333L),
                        new StreamConfigurationDuration(yuv, 160, 120, 33_333_333L)},
                noDurations, none, noDurations, noDurations, none, noDurations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, null, null, true));
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", characteristics);

        GalnerioAlwaysArmedService service = start(sentinel("SENTINEL_START", "camera", "req_cam")
                .putExtra("rust_session_id", "session_cam"));
        // The camera target turns active only once capture has started, so this waits on the
        // registry rather than on startIds.
        await(() -> TargetRegistry.getActiveTargets().contains("camera"));
        assertEquals("Watchers ativos: camera", notificationText());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
                service.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);

        // Losing the opened camera ends the target with an error, closes its session and lets the
        // service stop itself.
        shadowOf(cameras).triggerDisconnect();
        assertEquals("CAMERA_SENTINEL_DISCONNECTED", awaitEvent("req_cam", 1).getString("error"));
        assertTrue(service.activeTargets.isEmpty());
        assertFalse(ShadowGalnerioRustBridge.openSessions.contains("session_cam"));
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
