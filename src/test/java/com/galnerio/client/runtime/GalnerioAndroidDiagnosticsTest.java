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
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;

import host.ShadowGalnerioRustBridge;
import host.ShadowWebViewCompat;

/** The diagnostics scope, driven as the page drives it: bridge messages in, replies and page events out. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioAndroidDiagnosticsTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Application app;
    private MainActivity main;
    private int sequence;

    @Before
    public void launch() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        List<Activity> screens = StartExample.launch();
        main = (MainActivity) screens.get(screens.size() - 1);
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
        JSONObject reply = new JSONObject((String) replies.messages.get(0));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        JSONObject result = reply.getJSONObject("result");
        assertEquals("r" + sequence, result.getString("request_id"));
        return result;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The detail of the last 'galnerio:diagnostic' page event, or null. */
    private JSONObject lastDiagnostic() throws Exception {
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        String head = "new CustomEvent(\"galnerio:diagnostic\", { detail: ";
        if (script == null || !script.contains(head)) {
            return null;
        }
        String detail = script.substring(script.indexOf(head) + head.length(), script.lastIndexOf(" }));"));
        return new JSONObject(detail);
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void commandsAnswerInOneResultShapeAndFailuresBecomeCodes() throws Exception {
        JSONObject alarm = ask("run:diagnostics/alarm", new JSONObject().put("delay_ms", 1));
        assertEquals("ok", alarm.getString("status"));
        assertEquals("diagnostics", alarm.getString("scope"));
        assertEquals(1000L, alarm.getJSONObject("details").getLong("delay_ms"));
        assertTrue(alarm.isNull("error"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        JSONObject unknown = ask("run:diagnostics/nothing", new JSONObject());
        assertEquals("error", unknown.getString("status"));
        assertFalse(unknown.getBoolean("native"));
        assertEquals("UNSUPPORTED_DIAGNOSTICS_COMMAND", unknown.getString("error"));

        // A thrown code becomes the error; any other failure the generic one.
        grant("android.permission.BLUETOOTH_CONNECT");
        bluetoothOn();
        assertEquals("BLUETOOTH_ADDRESS_INVALID", ask("connect:ble", new JSONObject().put("address", "nope")).getString("error"));
        assertEquals("DIAGNOSTICS_COMMAND_FAILED", ask("connect:bluetooth",
                new JSONObject().put("address", MAC).put("service_uuid", "not-a-uuid")).getString("error"));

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
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 1L));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 2L));
        JSONObject started = ask("run:diagnostics/bluetooth/scan", new JSONObject().put("timeout_ms", 2000));
        assertEquals("pending", started.getString("status"));
        assertEquals("BLE_SCAN_ALREADY_ACTIVE", ask("run:diagnostics/bluetooth/scan", new JSONObject()).getString("error"));
        idle(2000);

        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals("ok", event.getString("status"));
        assertEquals(1, event.getJSONObject("details").getJSONArray("devices").length());
        JSONObject seen = event.getJSONObject("details").getJSONArray("devices").getJSONObject(0);
        assertEquals(GalnerioAndroidDiagnostics.hashAddress(MAC), seen.getString("address_hash"));
        assertTrue(seen.getInt("rssi") == -40 || seen.getInt("rssi") == -50);
        assertFalse(event.toString().contains(MAC));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bleGattConnectReportsConnectedOnceAndATimeoutOtherwise() throws Exception {
        grant("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = bluetoothOn();
        JSONObject started = ask("connect:ble", new JSONObject().put("address", MAC.toLowerCase()).put("timeout_ms", 1000));
        assertEquals("pending", started.getString("status"));
        assertEquals("BLE_GATT_ALREADY_ACTIVE", ask("connect:ble", new JSONObject().put("address", MAC)).getString("error"));

        BluetoothGatt gatt = main.diagnostics.pendingGatts.get(MAC);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
        JSONObject connected = lastDiagnostic();
        assertEquals("ok", connected.getString("status"));
        assertEquals("connected", connected.getJSONObject("details").getString("state"));
        assertEquals(gatt, main.diagnostics.connectedGatts.get(MAC));
        idle(1000);
        assertEquals("ok", lastDiagnostic().getString("status"));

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
        assertTrue(main.diagnostics.settledByAddress.isEmpty());
    }

    @Test
    public void gyroProbeCountsSamplesClosesItsSessionAndReports() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        JSONObject started = ask("run:diagnostics/input", new JSONObject().put("target", "gyro"));
        assertEquals("pending", started.getString("status"));
        assertEquals(1, ShadowGalnerioRustBridge.openSessions.size());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(new float[] {0.1f, -2.5f, 1f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(new float[] {0.2f, 0.5f, 1f}).build());
        idle(1500);

        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertEquals(2, event.getJSONObject("details").getInt("sample_count"));
        assertEquals("gyro", event.getJSONObject("details").getString("target"));
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // A probe with no samples says so.
        ask("run:diagnostics/input", new JSONObject().put("target", "gyro"));
        idle(1500);
        assertEquals("SENSOR_PROBE_NO_SAMPLES", lastDiagnostic().getString("error"));
        assertEquals("SENSOR_UNAVAILABLE", ask("run:diagnostics/input", new JSONObject().put("target", "accelerometer")).getString("error"));
    }

    @Test
    public void nfcListenStartsReaderModeAndEndsOnATagOrItsTimeout() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        JSONObject started = ask("run:diagnostics/nfc/listen", new JSONObject().put("timeout_ms", 1000));
        assertEquals("pending", started.getString("status"));
        idle(0);
        assertTrue(shadowOf(adapter).isInReaderMode());

        shadowOf(adapter).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        idle(0);
        JSONObject event = lastDiagnostic();
        assertEquals(started.getString("request_id"), event.getString("request_id"));
        assertFalse(shadowOf(adapter).isInReaderMode());
        assertTrue(ShadowGalnerioRustBridge.openSessions.isEmpty());
        idle(1000);
        assertEquals(event.toString(), lastDiagnostic().toString());

        JSONObject second = ask("run:diagnostics/nfc/listen", new JSONObject().put("timeout_ms", 1000));
        idle(1000);
        JSONObject timedOut = lastDiagnostic();
        assertEquals(second.getString("request_id"), timedOut.getString("request_id"));
        assertEquals("timeout", timedOut.getString("status"));
        assertFalse(shadowOf(adapter).isInReaderMode());
    }
}
