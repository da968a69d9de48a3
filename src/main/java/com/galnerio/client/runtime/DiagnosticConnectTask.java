/*
 * Runs one of three diagnostic completions, chosen by the mode fixed in its constructor. Two modes
 * are timeout reports that hand a prebuilt timeout result to a shared helper. The third is a
 * blocking Bluetooth RFCOMM connect that reports its own outcome. Each constructor stores its
 * arguments in the same untyped fields, and run() casts them back for its mode. The Bluetooth mode
 * only emits a result after winning compareAndSet(false, true) on the AtomicBoolean it shares with
 * other completions, and it keeps the diagnostics object's pending and connected socket maps,
 * keyed by device address, in step with the attempt.
 */
package com.galnerio.client.runtime;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.hardware.Sensor;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Mode 0 reports a Wi-Fi Direct connect timeout, mode 1 a significant-motion timeout, and mode 2
 * runs a Bluetooth RFCOMM connect. The fields are shared across modes; go by how run() reads each
 * field in each mode.
 */
public final class DiagnosticConnectTask implements Runnable {
    /**
     * Modes 0 and 1 have their own cases; every other value takes the Bluetooth branch, which only
     * the third constructor sets up with 2.
     */
    public final int mode;
    public final GalnerioAndroidDiagnostics diagnostics;
    /**
     * Holds the command in modes 0 and 1 but the device address in mode 2, while sessionId holds
     * the request id in modes 0 and 1 and the command in mode 2, so buildResult always receives
     * command, then request id, then startedAt.
     */
    public final String deviceAddress;
    public final String sessionId;
    public final long startedAt;
    public final String target;
    /**
     * Settled flag shared with whatever else completes the same attempt; in mode 2 only the side
     * whose compareAndSet(false, true) succeeds emits an event.
     */
    public final AtomicBoolean claimed;
    /**
     * Untyped slots cast back in run(): resource is the address hash, motion session id or
     * adapter, socket is the receiver ref, stop handle or Bluetooth socket, and extra is the poll
     * task ref, sensor or service UUID, for modes 0, 1 and 2 respectively.
     */
    public final Object resource;
    public final Object socket;
    public final Object extra;

    /**
     * Wi-Fi Direct timeout constructor; the peer id lands in target and the address hash in
     * resource, and both end up in the reported fields.
     */
    public DiagnosticConnectTask(
            long startedAt, GalnerioAndroidDiagnostics diagnostics, Ref.ObjectRef receiverRef,
            Ref.ObjectRef pollTaskRef, String command, String requestId, String peerId,
            String addressHash, AtomicBoolean settled) {
        mode = 0;
        this.diagnostics = diagnostics;
        deviceAddress = command;
        sessionId = requestId;
        this.startedAt = startedAt;
        this.target = peerId;
        resource = addressHash;
        this.claimed = settled;
        this.socket = receiverRef;
        this.extra = pollTaskRef;
    }

    /**
     * Significant-motion timeout constructor; the sensor and stop handle are kept so run() can
     * pass them to finishSignificantMotion together with the timeout result.
     */
    public DiagnosticConnectTask(
            long startedAt, Sensor sensor, GalnerioAndroidDiagnostics diagnostics,
            Ref.ObjectRef stopHandle, String command, String requestId, String target,
            String motionSessionId, AtomicBoolean settled) {
        mode = 1;
        this.diagnostics = diagnostics;
        deviceAddress = command;
        sessionId = requestId;
        this.startedAt = startedAt;
        this.target = target;
        this.claimed = settled;
        resource = motionSessionId;
        this.socket = stopHandle;
        this.extra = sensor;
    }

    /**
     * Bluetooth constructor; run() calls connect() on the given socket, and its map cleanup only
     * removes entries that still hold this exact socket or this claimed flag.
     */
    public DiagnosticConnectTask(
            BluetoothAdapter adapter, BluetoothSocket socket, AtomicBoolean claimed, GalnerioAndroidDiagnostics diagnostics,
            String address, String command, String requestId, long startedAt, UUID serviceUuid) {
        mode = 2;
        resource = adapter;
        this.socket = socket;
        this.claimed = claimed;
        this.diagnostics = diagnostics;
        deviceAddress = address;
        sessionId = command;
        target = requestId;
        this.startedAt = startedAt;
        extra = serviceUuid;
    }

    @Override public void run() {
        try {
            switch (mode) {
                case 0: {
                    String addressHash = (String) resource;
                    Ref.ObjectRef receiverRef = (Ref.ObjectRef) socket;
                    Ref.ObjectRef pollTaskRef = (Ref.ObjectRef) extra;
                    // The timeout report always carries state not_connected plus the peer id and
                    // hashed address, and completeProbe receives the settled flag and both refs
                    // with it.
                    JSONObject fields = new JSONObject()
                            .put("state", "not_connected")
                            .put("peer_id", target).put("device_address_hash", addressHash);
                    GalnerioAndroidDiagnostics.completeProbe(claimed, diagnostics, receiverRef, pollTaskRef, GalnerioAndroidDiagnostics.buildResult(
                            deviceAddress, sessionId, startedAt, "timeout", true, "granted",
                            fields, "WIFI_DIRECT_CONNECT_TIMEOUT"));
                    return;
                }
                case 1: {
                    String motionSessionId = (String) resource;
                    // The 1200 ms value is only written into the report; nothing in this class
                    // waits on it.
                    JSONObject fields = new JSONObject().put("target", target).put("timeout_ms", 1200L);
                    GalnerioAndroidDiagnostics.finishSignificantMotion(
                            claimed, diagnostics, motionSessionId, deviceAddress, sessionId, startedAt, target,
                            (Ref.ObjectRef) socket, (Sensor) extra, GalnerioAndroidDiagnostics.buildResult(
                                    deviceAddress, sessionId, startedAt, "timeout", true, "not_required",
                                    fields, "SIGNIFICANT_MOTION_TIMEOUT"));
                    return;
                }
                default: {
                    BluetoothAdapter adapter = (BluetoothAdapter) resource;
                    BluetoothSocket localSocket = (BluetoothSocket) socket;
                    // All three maps belong to the diagnostics object and are keyed by device
                    // address; the two-argument removes below leave alone any entry a different
                    // attempt for the same address has put there.
                    ConcurrentHashMap connectedSockets = diagnostics.connectedSockets;
                    ConcurrentHashMap pendingSockets = diagnostics.pendingSockets;
                    ConcurrentHashMap pendingConnects = diagnostics.pendingConnects;
                    Exception failure;
                    try {
                        // Discovery is cancelled before the blocking connect(), which holds the
                        // calling thread until the socket connects or throws.
                        adapter.cancelDiscovery();
                        localSocket.connect();
                        // Only the first completion reports; when the attempt was already claimed the socket is dropped.
                        if (claimed.compareAndSet(false, true)) {
                            // This attempt moves from pending to connected before the ok event is
                            // built from sessionId and target, the command and request id in this
                            // mode.
                            pendingConnects.remove(deviceAddress, claimed);
                            pendingSockets.remove(deviceAddress, localSocket);
                            connectedSockets.put(deviceAddress, localSocket);
                            JSONObject fields = new JSONObject()
                                    .put("transport", "rfcomm")
                                    .put("state", "connected")
                                    .put("address_hash", GalnerioAndroidDiagnostics.hashAddress(deviceAddress))
                                    .put("service_uuid", ((UUID) extra).toString());
                            diagnostics.emitEvent("galnerio:diagnostic", GalnerioAndroidDiagnostics.buildResult(sessionId, target, startedAt, "ok", true, "granted", fields, null), null);
                            return;
                        }
                        // Losing the claim means another completion has already reported, so the
                        // freshly connected socket is closed instead of being registered.
                        try {
                            localSocket.close();
                        } catch (Throwable streamClose) {
                            // Close failures are ignored.
                        }
                        return;
                    } catch (Exception exception) {
                        failure = exception;
                    }
                    // After a failed connect every map entry still pointing at this attempt is
                    // dropped, a connected one included, and the socket is closed before the claim
                    // is even tried.
                    pendingConnects.remove(deviceAddress, claimed);
                    pendingSockets.remove(deviceAddress, localSocket);
                    connectedSockets.remove(deviceAddress, localSocket);
                    try {
                        localSocket.close();
                    } catch (Throwable streamClose) {
                        // Close failures are ignored.
                    }
                    // The failure is recorded and reported only if nothing else settled the
                    // attempt first; otherwise it is dropped without an event.
                    if (claimed.compareAndSet(false, true)) {
                        GalnerioCrashVault.record("bluetooth.connect", failure, false);
                        JSONObject failureFields = new JSONObject()
                                .put("transport", "rfcomm")
                                .put("address_hash", GalnerioAndroidDiagnostics.hashAddress(deviceAddress))
                                .put("service_uuid", ((UUID) extra).toString());
                        diagnostics.emitEvent("galnerio:diagnostic", GalnerioAndroidDiagnostics.buildResult(
                                sessionId, target, startedAt, "error",
                                true, "granted", failureFields, "BLUETOOTH_CONNECTION_FAILED"), null);
                    }
                    return;
                }
            }
        } catch (Throwable undeclared) {
            // Any Throwable from either branch or from the helpers leaves run() as thrown,
            // unwrapped.
            throw sneakyThrow(undeclared);
        }
    }

    // Lets checked exceptions such as JSONException pass through run() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
