/*
 * Drives the diagnostics scope the way the page does. ask posts a galnerio-native resolve envelope
 * through the WebView bridge and returns the immediate result. idle advances the main looper in 50
 * ms steps and collects each 'galnerio:diagnostic' CustomEvent script the page is asked to run.
 * Most commands answer "pending" and report their outcome later as one page event, so a test pairs
 * an ask with an idle that covers the command's timeout and then checks request id, status and
 * error code on lastDiagnostic. Hardware comes from Robolectric shadows, and MainActivity's
 * diagnostics fields show that sessions, GATTs, sockets and probes are released. Where the host
 * cannot run a platform path, the callback is driven directly.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.galnerio.client.input.GalnerioRustBridge;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AssociationInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;

import host.ShadowGalnerioRustBridge;
import host.ShadowWebViewCompat;

/** The diagnostics scope, driven as the page drives it: bridge messages in, replies and page events out. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioAndroidDiagnosticsTest {
    /**
     * A well-formed Bluetooth address; reports must carry only its hash, never the address itself.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Application app;
    private MainActivity main;
    /**
     * Counts asks, so each envelope gets the fresh ids "m<n>" and "r<n>".
     */
    private int sequence;
    /**
     * Page events in the order idle found them; tests count them to show an outcome is reported
     * once and a timeout after it stays quiet.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * The last script idle inspected, so one evaluation is not parsed twice.
     */
    private String seenScript;

    @Before
    public void launch() throws Exception {
        main = StartExample.mainScreen();
        app = RuntimeEnvironment.getApplication();
    }

    /** The page's request; the result the bridge answered with. */
    private JSONObject ask(String command, JSONObject params) throws Exception {
        sequence++;
        JSONObject envelope = new JSONObject().put("channel", "galnerio-native").put("kind", "resolve")
                .put("message_id", "m" + sequence).put("scope", "diagnostics").put("command", command)
                .put("params", params).put("request_id", "r" + sequence);
        ShadowWebViewCompat.PageReplies replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge",
                "http://tauri.localhost", envelope.toString());
        // Only the first posted reply is read. The bridge answers ok even when the command fails,
        // because the failure is reported inside result as a status and error code.
        JSONObject reply = new JSONObject((String) replies.messages.get(0));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        JSONObject result = reply.getJSONObject("result");
        // The result echoes the request id of this ask.
        assertEquals("r" + sequence, result.getString("request_id"));
        return result;
    }

    /** Runs the main looper for that long, keeping each 'galnerio:diagnostic' event the page gets. */
    private void idle(long millis) throws Exception {
        long done = 0;
        // A do-while, so idle(0) still runs one zero-length step and inspects the last script. For
        // idle(120), the steps are 50, 50 and min(50, 20) = 20 ms, and the loop stops when done
        // reaches 150.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - done)));
            done += 50;
            String script = shadowOf(main.webView).getLastEvaluatedJavascript();
            String head = "new CustomEvent(\"galnerio:diagnostic\", { detail: ";
            // Only the last evaluated script of each step is seen, so if two events come in one
            // step, only the later one is kept. The reference comparison skips a script that was
            // already handled.
            if (script != seenScript && script != null && script.contains(head)) {
                // The detail is the JSON between the CustomEvent head and the last " }));".
                events.add(new JSONObject(script.substring(script.indexOf(head) + head.length(), script.lastIndexOf(" }));"))));
            }
            seenScript = script;
        } while (done < millis);
    }

    /** The detail of the last 'galnerio:diagnostic' page event, or null. */
    private JSONObject lastDiagnostic() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private BluetoothAdapter bluetoothOn() {
        // Turns on the default adapter; commands that need Bluetooth to be on call this first.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void commandsAnswerInOneResultShapeAndFailuresBecomeCodes() throws Exception {
        // A requested delay of 1 ms is reported back as 1000 ms.
        JSONObject alarm = ask("run:diagnostics/alarm", new JSONObject().put("delay_ms", 1));
        assertEquals("ok", alarm.getString("status"));
        assertEquals("diagnostics", alarm.getString("scope"));
        assertEquals(1000L, alarm.getJSONObject("details").getLong("delay_ms"));
        assertTrue(alarm.isNull("error"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // When it goes off, the alarm posts its notification.
        grant("android.permission.POST_NOTIFICATIONS");
        // The alarm's PendingIntent is sent directly instead of advancing the clock to it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle(0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The notification text ends with the request id of the alarm command.
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString()
                .endsWith(alarm.getString("request_id")));

        JSONObject unknown = ask("run:diagnostics/nothing", new JSONObject());
        assertEquals("error", unknown.getString("status"));
        // An unknown command is answered with native false and a fixed error code.
        assertFalse(unknown.getBoolean("native"));
        assertEquals("UNSUPPORTED_DIAGNOSTICS_COMMAND", unknown.getString("error"));

        // A thrown code becomes the error; any other failure the generic one.
        grant("android.permission.BLUETOOTH_CONNECT");
        bluetoothOn();
        // "nope" fails address validation, so its coded error is returned.
        assertEquals("BLUETOOTH_ADDRESS_INVALID", ask("connect:ble", new JSONObject().put("address", "nope")).getString("error"));
        // A valid address with an unparsable service UUID ends in the generic failure code.
        assertEquals("DIAGNOSTICS_COMMAND_FAILED", ask("connect:bluetooth",
                new JSONObject().put("address", MAC).put("service_uuid", "not-a-uuid")).getString("error"));

        // Without the CAMERA permission, the camera probe does not start; it answers
        // permission_required and names the missing permission.
        JSONObject denied = ask("run:diagnostics/input", new JSONObject().put("target", "camera"));
        assertEquals("permission_required", denied.getString("status"));
        assertEquals("android.permission.CAMERA", denied.getJSONObject("details").getString("permission"));
    }

    @Test
    public void bleScanReportsEachDeviceOnceByAddressHashWhenItsTimeIsUp() throws Exception {
        grant("android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = bluetoothOn();
        // The devices in range answer the scan as it starts.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Two results for one device with different signal strengths are added before the scan, so
        // the scanner delivers both as soon as it starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 1L));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 2L));
        JSONObject started = ask("run:diagnostics/bluetooth/scan", new JSONObject().put("timeout_ms", 2000));
        assertEquals("pending", started.getString("status"));
        // A second scan is refused while the first one runs.
        assertEquals("BLE_SCAN_ALREADY_ACTIVE", ask("run:diagnostics/bluetooth/scan", new JSONObject()).getString("error"));
        // Idling past timeout_ms ends the scan and sends its single report.
        idle(2000);

        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals("ok", event.getString("status"));
        // Both results collapse into one entry, keyed by the address.
        assertEquals(1, event.getJSONObject("details").getJSONArray("devices").length());
        JSONObject seen = event.getJSONObject("details").getJSONArray("devices").getJSONObject(0);
        assertEquals(GalnerioAndroidDiagnostics.hashAddress(MAC), seen.getString("address_hash"));
        // Either result's rssi may be the one kept.
        assertTrue(seen.getInt("rssi") == -40 || seen.getInt("rssi") == -50);
        assertFalse(event.toString().contains(MAC));
        // The scan callback is unregistered when the scan ends.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bleGattConnectReportsConnectedOnceAndATimeoutOtherwise() throws Exception {
        grant("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = bluetoothOn();
        // The lowercase address is accepted, while pendingGatts is keyed by the uppercase form
        // below. An uppercase second connect is therefore refused as already active: addresses are
        // compared after uppercasing.
        JSONObject started = ask("connect:ble", new JSONObject().put("address", MAC.toLowerCase()).put("timeout_ms", 1000));
        assertEquals("pending", started.getString("status"));
        assertEquals("BLE_GATT_ALREADY_ACTIVE", ask("connect:ble", new JSONObject().put("address", MAC)).getString("error"));

        BluetoothGatt gatt = main.diagnostics.pendingGatts.get(MAC);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Calls the GATT callback the way the device would when the link is up.
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
        JSONObject connected = lastDiagnostic();
        assertEquals("ok", connected.getString("status"));
        assertEquals("connected", connected.getJSONObject("details").getString("state"));
        assertEquals(gatt, main.diagnostics.connectedGatts.get(MAC));
        // Idling through the 1000 ms timeout leaves the last report at ok, because a settled
        // connection gets no timeout report.
        idle(1000);
        assertEquals("ok", lastDiagnostic().getString("status"));

        // Disconnecting removes the GATT from connectedGatts.
        JSONObject gone = ask("disconnect:ble", new JSONObject().put("address", MAC));
        assertEquals("ok", gone.getString("status"));
        assertTrue(main.diagnostics.connectedGatts.isEmpty());

        // Without an answer from the device the attempt times out and its GATT is closed.
        JSONObject again = ask("connect:ble", new JSONObject().put("address", MAC).put("timeout_ms", 1000));
        idle(1000);
        JSONObject timedOut = lastDiagnostic();
        assertEquals(again.getString("request_id"), timedOut.getString("request_id"));
        assertEquals("timeout", timedOut.getString("status"));
        assertEquals("BLE_GATT_CONNECTION_TIMEOUT", timedOut.getString("error"));
        assertTrue(main.diagnostics.pendingGatts.isEmpty());
        // After the timeout, both the pending GATT and its settled-state entry are gone.
        assertTrue(main.diagnostics.settledByAddress.isEmpty());

        // A device that refuses reports the GATT status once; its timeout stays quiet.
        JSONObject refused = ask("connect:ble", new JSONObject().put("address", MAC).put("timeout_ms", 1000));
        BluetoothGatt refusing = main.diagnostics.pendingGatts.get(MAC);
        // Status 133, a non-success status, with STATE_DISCONNECTED ends the attempt at once.
        shadowOf(refusing).getGattCallback().onConnectionStateChange(refusing, 133, BluetoothProfile.STATE_DISCONNECTED);
        int before = events.size();
        idle(1000);
        // Exactly one new event is posted over the whole timeout window.
        assertEquals(before + 1, events.size());
        assertEquals(refused.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("BLE_GATT_CONNECTION_FAILED", lastDiagnostic().getString("error"));
        assertEquals(133, lastDiagnostic().getJSONObject("details").getInt("gatt_status"));
        assertTrue(main.diagnostics.pendingGatts.isEmpty());
    }

    @Test
    public void gyroProbeCountsSamplesClosesItsSessionAndReports() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The gyroscope has to be registered with the SensorManager shadow, or the probe reports
        // the sensor as unavailable, as the accelerometer shows below.
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        JSONObject started = ask("run:diagnostics/input", new JSONObject().put("target", "gyro"));
        assertEquals("pending", started.getString("status"));
        // Each probe opens one bridge session while it runs.
        assertEquals(1, ShadowGalnerioRustBridge.openSessions.size());

        // Two samples are delivered to the registered listeners; the count, not the values, is
        // checked.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(new float[] {0.1f, -2.5f, 1f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(new float[] {0.2f, 0.5f, 1f}).build());
        // 1500 ms covers the probe's window, after which it reports.
        idle(1500);

        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals(2, event.getJSONObject("details").getInt("sample_count"));
        assertEquals("gyro", event.getJSONObject("details").getString("target"));
        assertTrue(event.getJSONObject("details").getBoolean("candidate_accepted"));
        // The accepted candidate's source is "gyro.rotation".
        assertEquals("gyro.rotation", event.getJSONObject("details").getJSONObject("candidate").getString("source"));
        // When the probe reports, it closes its session and unregisters its listener.
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // A probe with no samples says so.
        ask("run:diagnostics/input", new JSONObject().put("target", "gyro"));
        idle(1500);
        assertEquals("SENSOR_PROBE_NO_SAMPLES", lastDiagnostic().getString("error"));
        // No accelerometer was added, so this probe is refused at once.
        assertEquals("SENSOR_UNAVAILABLE", ask("run:diagnostics/input", new JSONObject().put("target", "accelerometer")).getString("error"));
    }

    @Test
    public void nfcListenStartsReaderModeAndEndsOnATagOrItsTimeout() throws Exception {
        // The adapter needs both the NFC system feature and the hardware flag.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        JSONObject started = ask("run:diagnostics/nfc/listen", new JSONObject().put("timeout_ms", 1000));
        assertEquals("pending", started.getString("status"));
        // Reader mode is turned on by posted main-thread work, so the looper runs before the
        // check.
        idle(0);
        assertTrue(shadowOf(adapter).isInReaderMode());

        Tag tag = Tag.createMockTag(new byte[] {0x04, 0x2a}, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        idle(0);
        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals("ok", event.getString("status"));
        assertEquals("nfc.tag", event.getJSONObject("details").getJSONObject("candidate").getString("source"));
        assertFalse(shadowOf(adapter).isInReaderMode());
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());
        // After a tag, the listen's timeout adds no event; the last report is unchanged.
        idle(1000);
        assertEquals(event.toString(), lastDiagnostic().toString());

        JSONObject second = ask("run:diagnostics/nfc/listen", new JSONObject().put("timeout_ms", 1000));
        // With no tag, the 1000 ms timeout ends the listen and turns reader mode off.
        idle(1000);
        JSONObject timedOut = lastDiagnostic();
        assertEquals(second.getString("request_id"), timedOut.getString("request_id"));
        assertEquals("timeout", timedOut.getString("status"));
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void cameraProbeSeesOneFrameAtTheSmallestYuvSizeOrTimesOut() throws Exception {
        grant("android.permission.CAMERA");
        CameraManager cameras = app.getSystemService(CameraManager.class);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Two YUV_420_888 output sizes; the probe chooses the smaller one, 320 x 240.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
        shadowOf(cameras).addCamera("0", characteristics);
        JSONObject started = ask("run:diagnostics/input", new JSONObject().put("target", "camera"));
        assertEquals("pending", started.getString("status"));
        // A second camera probe is refused while the first runs.
        assertEquals("CAMERA_PROBE_ALREADY_ACTIVE", ask("run:diagnostics/input", new JSONObject().put("target", "camera")).getString("error"));
        idle(0);
        GalnerioCameraFrameProbe probe = main.diagnostics.cameraProbe;
        assertEquals(320, probe.width);

        // The camera delivers a frame into the probe's reader.
        Surface surface = probe.image_reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        idle(0);
        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals("ok", event.getString("status"));
        JSONObject details = event.getJSONObject("details");
        assertTrue(details.getBoolean("frame_observed"));
        assertEquals(1, details.getInt("camera_count"));
        // The camera id appears only hashed.
        assertEquals(GalnerioAndroidDiagnostics.hashIdentifier("0"), details.getString("camera_id_hash"));
        assertFalse(details.getBoolean("raw_stored"));
        // After its report, the probe is cleared from diagnostics, its reader is released and its
        // session is closed.
        assertNull(main.diagnostics.cameraProbe);
        assertNull(probe.image_reader);
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());

        JSONObject again = ask("run:diagnostics/input", new JSONObject().put("target", "camera"));
        // Without a frame, the second probe times out within 5000 ms.
        idle(5000);
        JSONObject timedOut = lastDiagnostic();
        assertEquals(again.getString("request_id"), timedOut.getString("request_id"));
        assertEquals("timeout", timedOut.getString("status"));
        assertEquals("CAMERA_PROBE_TIMEOUT", timedOut.getString("error"));
        assertNull(main.diagnostics.cameraProbe);
    }

    @Test
    public void microphoneProbeRecordsItsPeakAndNormalizesItThroughTheSession() throws Exception {
        grant("android.permission.RECORD_AUDIO");
        // Every read fills the requested range with the same nonzero sample, so the recording
        // always has a peak.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) -16384);
                return size;
            }
        });
        JSONObject started = ask("run:diagnostics/input", new JSONObject().put("target", "microphone"));
        assertEquals("pending", started.getString("status"));
        JSONObject event = null;
        // The recording takes 700 ms on its own thread.
        for (int i = 0; i < 100 && (event == null || !event.getString("request_id").equals(started.getString("request_id"))); i++) {
            Thread.sleep(50);
            idle(0);
            event = lastDiagnostic();
        }
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals("ok", event.getString("status"));
        JSONObject details = event.getJSONObject("details");
        // At least one buffer was read during the recording.
        assertTrue(details.getInt("sample_reads") > 0);
        assertTrue(details.getBoolean("candidate_accepted"));
        assertEquals("audio.sound", details.getJSONObject("candidate").getString("source"));
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());
    }

    @Test
    public void bluetoothPairingLaunchesTheChooserAndReportsTheAssociationOnce() throws Exception {
        grant("android.permission.BLUETOOTH_CONNECT");
        // pair:bluetooth and run:diagnostics/bluetooth/pair share one pairing slot, so the second
        // is refused.
        JSONObject started = ask("pair:bluetooth", new JSONObject());
        assertEquals("pending", started.getString("status"));
        assertEquals("BLUETOOTH_PAIRING_ALREADY_ACTIVE", ask("run:diagnostics/bluetooth/pair", new JSONObject()).getString("error"));
        // The callback the companion device manager got for this association request.
        CompanionDeviceManager.Callback callback = shadowOf(app.getSystemService(CompanionDeviceManager.class)).getLastAssociationCallback();

        // A pending association carries the chooser's IntentSender, which the activity launches
        // for a result.
        callback.onAssociationPending(PendingIntent.getActivity(app, 0, new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        idle(0);
        // The launch uses 7731, the same request code that onActivityResult is given below.
        assertEquals(7731, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // The association is reported once, and pairingRequestId is cleared.
        callback.onAssociationCreated(AssociationInfoBuilder.newBuilder().setId(7).setDisplayName("Fone").build());
        idle(0);
        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals("pair:bluetooth", event.getString("command"));
        assertEquals("ok", event.getString("status"));
        assertEquals(7, event.getJSONObject("details").getInt("association_id"));
        assertNull(main.diagnostics.pairingRequestId);
        // A full 60 s of idling adds no event, so the pairing's timeout stays quiet after a
        // result.
        idle(60_000);
        assertEquals(1, events.size());

        // Without an answer the pairing times out.
        JSONObject again = ask("pair:bluetooth", new JSONObject());
        // With no callback at all, the pairing times out after 60 s.
        idle(60_000);
        assertEquals(again.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("BLUETOOTH_PAIRING_TIMEOUT", lastDiagnostic().getString("error"));

        // A chooser that cannot open ends the pairing with an error for the same command.
        shadowOf(main).setThrowIntentSenderException(true);
        // The failure is reported under pair:ble, the command that started this pairing.
        JSONObject third = ask("pair:ble", new JSONObject());
        shadowOf(app.getSystemService(CompanionDeviceManager.class)).getLastAssociationCallback()
                .onAssociationPending(PendingIntent.getActivity(app, 0, new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        idle(0);
        assertEquals(third.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("pair:ble", lastDiagnostic().getString("command"));
        assertEquals("error", lastDiagnostic().getString("status"));
        assertNull(main.diagnostics.pairingRequestId);

        // The chooser's confirmed answer carries the picked device, reported by its address hash.
        JSONObject fourth = ask("pair:bluetooth", new JSONObject());
        BluetoothDevice picked = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
        // A confirmed chooser result carrying EXTRA_DEVICE ends the pairing under the same request
        // code.
        main.onActivityResult(7731, Activity.RESULT_OK, new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, picked));
        idle(0);
        assertEquals(fourth.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("ok", lastDiagnostic().getString("status"));
        assertEquals(GalnerioAndroidDiagnostics.hashAddress(MAC),
                lastDiagnostic().getJSONObject("details").getJSONObject("device").getString("address_hash"));
    }

    /**
     * Discovery itself cannot run on the host (WifiP2pManager.discoverPeers and requestPeers have no
     * Robolectric shadow), so its peer list is handed to the discovery's PeerListCallback; the
     * connect then runs from the page.
     */
    @Test
    public void wifiDirectPeersGetFreshIdsAndTheConnectPollsUntilTheGroupForms() throws Exception {
        grant("android.permission.NEARBY_WIFI_DEVICES");
        WifiP2pDevice peer = new WifiP2pDevice();
        // Surrounding spaces and lowercase are accepted. The address is trimmed and uppercased
        // before hashing, as the uppercase hash compared below shows.
        peer.deviceAddress = " aa:bb:cc:dd:ee:02 ";
        peer.deviceName = "Tela";
        WifiP2pDevice odd = new WifiP2pDevice();
        // An address that cannot be parsed is left out of the peers and counted as ignored.
        odd.deviceAddress = "not-a-mac";
        // The discovery's callback is built with its own fresh flag and fed the two peers
        // directly.
        new PeerListCallback(new AtomicBoolean(false), main.diagnostics, null, "run:diagnostics/wifi-direct/discover", "r0",
                System.currentTimeMillis()).onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peer, odd))));
        idle(0);
        JSONObject found = lastDiagnostic();
        assertEquals(1, found.getJSONObject("details").getInt("count"));
        assertEquals(1, found.getJSONObject("details").getInt("ignored_peer_count"));
        // No form of the raw address appears in the report.
        assertFalse(found.toString().toLowerCase().contains("aa:bb:cc"));
        JSONObject listed = found.getJSONObject("details").getJSONArray("peers").getJSONObject(0);
        assertEquals(GalnerioAndroidDiagnostics.hashAddress("AA:BB:CC:DD:EE:02"), listed.getString("device_address_hash"));
        // The peer_id from discovery is what a connect must name; an unknown id is refused.
        String peerId = listed.getString("peer_id");

        assertEquals("WIFI_DIRECT_PEER_UNKNOWN", ask("run:diagnostics/wifi-direct/connect",
                new JSONObject().put("peer_id", "someone")).getString("error"));
        JSONObject started = ask("run:diagnostics/wifi-direct/connect", new JSONObject().put("peer_id", peerId));
        assertEquals("pending", started.getString("status"));
        WifiP2pManager p2p = app.getSystemService(WifiP2pManager.class);
        // Connection info without a formed group leaves the connect waiting: still only the
        // discovery event.
        shadowOf(p2p).setConnectionInfo(main.diagnostics.p2pChannel, new WifiP2pInfo());
        idle(0);
        assertEquals(1, events.size());
        WifiP2pInfo formed = new WifiP2pInfo();
        formed.groupFormed = true;
        // Once the group is formed, the next poll within 1 s reports the connection.
        shadowOf(p2p).setConnectionInfo(main.diagnostics.p2pChannel, formed);
        idle(1000);
        JSONObject connected = lastDiagnostic();
        assertEquals(started.getString("request_id"), connected.getString("request_id"));
        assertEquals("ok", connected.getString("status"));
        assertEquals("connected", connected.getJSONObject("details").getString("state"));
        assertEquals(peerId, connected.getJSONObject("details").getString("peer_id"));
        assertNull(main.diagnostics.disposed);
        // Idling past the connect's timeout adds no event after the connection.
        idle(30_000);
        assertEquals(2, events.size());

        // A connect the framework refuses ends at once, and its timeout stays quiet.
        shadowOf(p2p).setNextActionFailure(WifiP2pManager.BUSY);
        JSONObject refused = ask("run:diagnostics/wifi-direct/connect", new JSONObject().put("peer_id", peerId));
        idle(30_000);
        // The refusal is one event, and its timeout adds no second one.
        assertEquals(3, events.size());
        assertEquals(refused.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("WIFI_DIRECT_CONNECT_FAILED", lastDiagnostic().getString("error"));
        assertEquals(WifiP2pManager.BUSY, lastDiagnostic().getJSONObject("details").getInt("reason_code"));

        // A group that never forms ends at the connect's timeout, and the polling stops with it.
        shadowOf(p2p).setConnectionInfo(main.diagnostics.p2pChannel, new WifiP2pInfo());
        JSONObject waiting = ask("run:diagnostics/wifi-direct/connect", new JSONObject().put("peer_id", peerId).put("timeout_ms", 5000));
        idle(5000);
        assertEquals(waiting.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("WIFI_DIRECT_CONNECT_TIMEOUT", lastDiagnostic().getString("error"));
        // When the timeout fires, the pending poll is cleared.
        assertNull(main.diagnostics.pendingRunnable);
        assertNull(main.diagnostics.disposed);
    }

    /**
     * The host's SensorManager cannot hold trigger sensors (requestTriggerSensor fails), so the
     * page's request ends at once with its session closed; the trigger's rule is driven on the
     * probe's listener.
     */
    @Test
    public void significantMotionProbeReportsTheTriggerOnce() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        shadowOf(sensors).addSensor(sensor);
        JSONObject refused = ask("run:diagnostics/input", new JSONObject().put("target", "significant_motion"));
        // The request fails on the host, so the session it opened is closed at once.
        assertEquals("SIGNIFICANT_MOTION_REQUEST_FAILED", refused.getString("error"));
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());

        // The listener's report closes its session, so the test opens session "motion_1" itself
        // before driving the listener.
        GalnerioRustBridge.INSTANCE.open_sentinel_session_IoAF18A("motion_1");
        SignificantMotionProbeListener listener = new SignificantMotionProbeListener(1L, sensor, main.diagnostics,
                new Ref.ObjectRef<>(), "motion_1", "run:diagnostics/input", "r9", "significant_motion", new AtomicBoolean(false));
        // TriggerEvent has no public constructor; reflection builds one with 1 as its int
        // argument.
        TriggerEvent trigger = ReflectionHelpers.callConstructor(TriggerEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 1));
        // Two triggers give only one report.
        listener.onTrigger(trigger);
        listener.onTrigger(trigger);
        // After 1200 ms there is still only one event, and the session is closed.
        idle(1200);
        assertEquals(1, events.size());
        assertEquals("r9", events.get(0).getString("request_id"));
        assertEquals("ok", events.get(0).getString("status"));
        assertEquals("significant.motion", events.get(0).getJSONObject("details").getJSONObject("candidate").getString("source"));
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());
    }

    @Test
    public void permissionWalkthroughAsksOneStepAtATimeAndCanSkipIt() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        JSONObject result = requestPermission("bluetooth");
        // The walkthrough posts no outcome later, so its answer is final, not "pending".
        assertEquals("ok", result.getString("status"));
        assertEquals("prompting", result.getString("permission_state"));
        assertTrue(result.toString(), result.getJSONObject("details").getBoolean("flow_started"));

        // The primary button asks for the current step's permission.
        main.primaryButton.performClick();
        // The request uses 9281, the code that onRequestPermissionsResult is given below.
        assertEquals(9281, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals("android.permission.BLUETOOTH_SCAN", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The button stays disabled until the answer arrives.
        assertFalse(main.primaryButton.isEnabled());
        // -1 is PackageManager.PERMISSION_DENIED.
        main.onRequestPermissionsResult(9281, new String[] {"android.permission.BLUETOOTH_SCAN"}, new int[] {-1});
        // A denied step stays on screen, and its button is enabled again for another try.
        assertEquals("Conexao Bluetooth", main.titleView.getText().toString());
        assertTrue(main.primaryButton.isEnabled());

        // The secondary button skips the walkthrough and removes its view.
        main.secondaryButton.performClick();
        assertNull(main.flowView);
    }

    // The page learns the walkthrough's outcome by asking again: a denied step is shown again.
    @Test
    public void aSecondPermissionRequestShowsTheDeniedStepAgain() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // With CAMERA already granted, the first permission requested is RECORD_AUDIO.
        grant("android.permission.CAMERA");
        requestPermission("media_recording");
        main.primaryButton.performClick();
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the last step closes the walkthrough.
        main.onRequestPermissionsResult(9281, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {-1});
        assertNull(main.flowView);

        // Asking again reopens the walkthrough at the denied microphone step.
        JSONObject again = requestPermission("media_recording");
        assertEquals("prompting", again.getString("permission_state"));
        assertEquals("Microfone sentinela", main.titleView.getText().toString());
    }

    /** The page's run:permission/request on the runtime scope; the result the bridge answered with. */
    private JSONObject requestPermission(String capability) throws Exception {
        // Sends the request through the runtime scope instead of diagnostics, using the helper
        // from GalnerioTamaigotOverlayServiceTest.
        return GalnerioTamaigotOverlayServiceTest.resolve(main, "run:permission/request", new JSONObject().put("capability", capability));
    }

    @Test
    public void notificationIsPostedFromTheMainLooperAndReported() throws Exception {
        grant("android.permission.POST_NOTIFICATIONS");
        JSONObject started = ask("run:diagnostics/notification", new JSONObject().put("title", "Oi").put("text", "Teste"));
        assertEquals("pending", started.getString("status"));
        // The notification is posted from main-looper work, so it only exists after idling.
        idle(0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Oi", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
        assertEquals(started.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("ok", lastDiagnostic().getString("status"));
    }

    @Test
    public void keyboardProbeTakesTheFirstKeyDownOnceOrTimesOut() throws Exception {
        JSONObject started = ask("run:diagnostics/input", new JSONObject().put("target", "keyboard"));
        assertEquals("pending", started.getString("status"));
        // Two key downs; only the first is taken.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        // Idling through the probe's timeout adds no second event.
        idle(10_000);
        assertEquals(1, events.size());
        assertEquals("android_key_event", events.get(0).getJSONObject("details").getString("source"));
        assertEquals(started.getString("request_id"), events.get(0).getString("request_id"));

        JSONObject again = ask("run:diagnostics/input", new JSONObject().put("target", "keyboard"));
        idle(10_000);
        assertEquals(again.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("timeout", lastDiagnostic().getString("status"));
        // Once the probe times out, it is removed from inputProbes.
        assertTrue(main.diagnostics.inputProbes.isEmpty());
    }

    @Test
    public void outputMessageOpensItsScreenOrANotificationInLowPower() throws Exception {
        JSONObject shown = ask("run:diagnostics/output", new JSONObject().put("target", "message").put("text", "Ola"));
        assertEquals("ok", shown.getString("status"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(OutputMessageActivity.class.getName(), screen.getComponent().getClassName());
        // The message text travels as JSON in the "output_message" extra.
        assertEquals("Ola", new JSONObject(screen.getStringExtra("output_message")).getString("text"));

        // With low_power set, the message is posted as a notification instead of opening a screen.
        ask("run:diagnostics/output", new JSONObject().put("target", "message").put("text", "Baixo").put("low_power", true));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertEquals("OUTPUT_TARGET_UNKNOWN", ask("run:diagnostics/output", new JSONObject().put("target", "x")).getString("error"));
    }

    @Test
    public void deviceAdminRequestReportsTheAdminStateAndSleepNeedsIt() throws Exception {
        // Screen sleep is refused while the app is not an active device admin.
        assertEquals("DEVICE_ADMIN_NOT_GRANTED", ask("run:screen/sleep", new JSONObject()).getString("error"));
        JSONObject started = ask("run:diagnostics/device-admin/request", new JSONObject());
        assertEquals("pending", started.getString("status"));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());

        // The admin is made active before the result arrives, so the result handler finds it
        // active.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, GalnerioDeviceAdminReceiver.class));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        idle(0);
        assertEquals(started.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("ok", lastDiagnostic().getString("status"));
        // The result clears adminRequestId, and screen sleep then succeeds.
        assertNull(main.diagnostics.adminRequestId);
        assertEquals("ok", ask("run:screen/sleep", new JSONObject()).getString("status"));
    }

    @Test
    public void sentinelStartAndStopReachTheAlwaysArmedService() throws Exception {
        JSONObject started = ask("run:diagnostics/sentinel/start", new JSONObject().put("targets", new org.json.JSONArray().put("gyro")));
        assertEquals("pending", started.getString("status"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.galnerio.client.SENTINEL_START", start.getAction());
        // The targets array reaches the service as the string "gyro".
        assertEquals("gyro", start.getStringExtra("targets"));
        assertEquals(started.getString("request_id"), start.getStringExtra("request_id"));
        // The session id given to the service starts with "diagnostics_".
        assertTrue(start.getStringExtra("rust_session_id").startsWith("diagnostics_"));

        JSONObject stopped = ask("run:diagnostics/sentinel/stop", new JSONObject().put("targets", "gyro"));
        assertEquals("pending", stopped.getString("status"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.galnerio.client.SENTINEL_STOP", stop.getAction());
        // The stop intent asks the service to acknowledge the command.
        assertTrue(stop.getBooleanExtra("acknowledge_command", false));
    }

    @Test
    public void screenshotListenerForwardsCapturesWithoutTheImage() throws Exception {
        JSONObject started = ask("#screenshot-listener", new JSONObject());
        assertEquals(started.toString(), "ok", started.getString("status"));
        // The capture callback is invoked directly, as the platform would after a screenshot.
        main.diagnostics.screenshotCallback.captureCallback.onScreenCaptured();
        String event = ShadowGalnerioRustBridge.runnerEvents.get(ShadowGalnerioRustBridge.runnerEvents.size() - 1);
        assertTrue(event, event.startsWith("run:runner/on-screenshot|"));
        // The runner event records that no image content was captured.
        assertTrue(event, event.contains("\"content_captured\":false"));

        JSONObject stopped = ask("#screenshot-listener-stop", new JSONObject());
        assertEquals("ok", stopped.getString("status"));
        // Stopping clears the callback and closes its session.
        assertNull(main.diagnostics.screenshotCallback);
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());
    }

    @Test
    public void rfcommConnectRunsOffTheMainThreadAndDisconnects() throws Exception {
        grant("android.permission.BLUETOOTH_CONNECT");
        bluetoothOn();
        JSONObject started = ask("connect:bluetooth", new JSONObject().put("address", MAC));
        assertEquals("pending", started.getString("status"));
        // The connect runs on another thread; the test waits up to 500 × 20 ms for a socket, then
        // idles to deliver the report.
        for (int i = 0; i < 500 && main.diagnostics.connectedSockets.isEmpty(); i++) {
            Thread.sleep(20);
        }
        idle(0);
        assertEquals(started.getString("request_id"), lastDiagnostic().getString("request_id"));
        assertEquals("ok", lastDiagnostic().getString("status"));
        assertEquals("ok", ask("disconnect:bluetooth", new JSONObject().put("address", MAC)).getString("status"));
        // Disconnecting removes the socket.
        assertTrue(main.diagnostics.connectedSockets.isEmpty());
    }

    @Test
    public void nfcSentinelReadsOneTagIntoTheRunnerAndStopsItsReader() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        JSONObject started = ask("run:diagnostics/sentinel/start", new JSONObject().put("targets", "nfc").put("timeout_ms", 5000));
        assertEquals("pending", started.getString("status"));
        // The start is first handed to the always-armed service.
        assertEquals("com.galnerio.client.SENTINEL_START", shadowOf(app).getNextStartedService().getAction());
        // Idling starts the reader, and the service is then told the target is ready under the
        // same request id.
        idle(0);
        assertTrue(shadowOf(adapter).isInReaderMode());
        Intent ready = shadowOf(app).getNextStartedService();
        assertEquals("com.galnerio.client.SENTINEL_TARGET_READY", ready.getAction());
        assertEquals(started.getString("request_id"), ready.getStringExtra("request_id"));

        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(new byte[] {0x05, 0x2a}, new int[] {1}, new Bundle[] {new Bundle()}, 0L));
        idle(0);
        String event = ShadowGalnerioRustBridge.runnerEvents.get(ShadowGalnerioRustBridge.runnerEvents.size() - 1);
        assertTrue(event, event.startsWith("run:runner/on-nfc|"));
        // The runner event carries the start's request id.
        assertTrue(event, event.contains("\"request_id\":\"" + started.getString("request_id") + "\""));
        assertFalse(shadowOf(adapter).isInReaderMode());
        // After one tag, the request is cleared, reader mode is off and the service gets a stop.
        assertNull(main.diagnostics.requestId);
        assertEquals("com.galnerio.client.SENTINEL_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    /** The runtime's camera stream (djow J20): each frame of its reader becomes a page event, never stored. */
    @Test
    public void cameraStreamReportsEachFrameWithoutStoringIt() throws Exception {
        grant("android.permission.CAMERA");
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera is given a back-facing lens.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // The stream is started on the runtime scope, so this test builds its envelope instead of
        // using ask.
        JSONObject envelope = new JSONObject().put("channel", "galnerio-native").put("kind", "resolve")
                .put("message_id", "s1").put("scope", "runtime").put("command", "run:media/stream/start")
                .put("params", new JSONObject().put("camera", true)).put("request_id", "s1");
        JSONObject reply = new JSONObject((String) ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge",
                "http://tauri.localhost", envelope.toString()).messages.get(0));
        assertEquals(reply.toString(), "pending", reply.getJSONObject("result").getString("status"));
        GalnerioAndroidRuntime.MediaStreamSession session = main.runtime.mediaStream;
        // The capture session opens asynchronously; the test waits up to 2 s for it before the
        // reader's surface is used.
        for (int i = 0; i < 100 && session.captureSession == null; i++) {
            Thread.sleep(20);
        }
        Surface surface = session.imageReader.getSurface();
        // One posted canvas gives one frame; the test waits until frameCount counts it.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        for (int i = 0; i < 100 && session.frameCount.get() == 0; i++) {
            Thread.sleep(20);
        }
        idle(0);
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("galnerio:runtime") && script.contains("\"event\":\"camera.frame\""));
        // The first frame has index 1, and the event states that nothing was stored.
        assertTrue(script, script.contains("\"frame_index\":1") && script.contains("\"raw_stored\":false"));
        ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge", "http://tauri.localhost", new JSONObject(envelope.toString())
                .put("message_id", "s2").put("request_id", "s2").put("command", "run:media/stream/stop").put("params", new JSONObject()).toString());
        // A stop marks the session inactive as soon as it is posted.
        assertFalse(session.active);
        // The first stream's end reaches the page before the next stream starts.
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(main.webView).getLastEvaluatedJavascript()).contains("stream.stopped"); i++) {
            idle(20);
        }

        // A recording stream ends when its recorder reports the duration limit.
        envelope.put("message_id", "s3").put("request_id", "s3").put("params", new JSONObject().put("camera", true)
                .put("record", true).put("max_duration_ms", 1000));
        reply = new JSONObject((String) ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge",
                "http://tauri.localhost", envelope.toString()).messages.get(0));
        assertEquals(reply.toString(), "pending", reply.getJSONObject("result").getString("status"));
        GalnerioAndroidRuntime.MediaStreamSession recording = main.runtime.mediaStream;
        for (int i = 0; i < 100 && recording.captureSession == null; i++) {
            Thread.sleep(20);
        }
        // The recorder's info listener is given MEDIA_RECORDER_INFO_MAX_DURATION_REACHED directly,
        // as the recorder would report it at its limit.
        shadowOf(recording.recorder).getInfoListener().onInfo(recording.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        for (int i = 0; i < 100 && recording.active; i++) {
            Thread.sleep(20);
        }
        assertFalse(recording.active);
        // The session is inactive before its sources are released and its end is posted.
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(main.webView).getLastEvaluatedJavascript()).contains("max_duration"); i++) {
            idle(20);
        }
        script = shadowOf(main.webView).getLastEvaluatedJavascript();
        // The stream's end names max_duration as its reason.
        assertTrue(script, script.contains("\"reason\":\"max_duration\""));
    }

    /** A sentinel event broadcast inside the app goes to the activity, which queues it for the page. */
    @Test
    public void sentinelBroadcastIsQueuedForThePage() throws Exception {
        JSONObject detected = new JSONObject().put("event_id", "nfc_1").put("type", "sentinel.detected")
                .put("command", "run:diagnostics/sentinel/start").put("request_id", "r1").put("status", "detected")
                .put("section", "ps").put("action", "tap").put("source", "nfc.tag").put("confidence", 1.0)
                .put("raw_stored", false).put("started_at", 1L).put("detected_at", 2L);
        app.sendBroadcast(new Intent("com.galnerio.client.SENTINEL_EVENT").setPackage(app.getPackageName())
                .putExtra("payload", detected.toString()));
        // The activity queues the delivery asynchronously, so the deliveries are polled for up to
        // 100 rounds of idling and 20 ms sleeps.
        boolean queued = false;
        for (int i = 0; i < 100 && !queued; i++) {
            idle(0);
            Thread.sleep(20);
            // The deliveries are read under the bridge shadow's class lock, as they may be added
            // from another thread.
            synchronized (ShadowGalnerioRustBridge.class) {
                for (ShadowGalnerioRustBridge.Delivery delivery : ShadowGalnerioRustBridge.deliveries.values()) {
                    queued |= "nfc_1".equals(delivery.payload.optString("event_id"));
                }
            }
        }
        assertTrue(queued);
    }
}
