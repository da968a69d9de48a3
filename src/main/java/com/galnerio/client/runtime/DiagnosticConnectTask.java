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
 * runs a Bluetooth RFCOMM connect. Constructor argument names do not describe the fields; go by
 * how run() reads each field in each mode.
 */
public final class DiagnosticConnectTask implements Runnable {
    public final int mode;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final String deviceAddress;
    public final String sessionId;
    public final long startedAt;
    public final String target;
    public final AtomicBoolean claimed;
    public final Object resource;
    public final Object socket;
    public final Object extra;

    public DiagnosticConnectTask(
            long operationId, GalnerioAndroidDiagnostics diagnostics, Ref.ObjectRef operationPromise,
            Ref.ObjectRef targetPromise, String source, String channel, String retryResult,
            String readinessHash, AtomicBoolean completed) {
        mode = 0;
        this.diagnostics = diagnostics;
        deviceAddress = source;
        sessionId = channel;
        startedAt = operationId;
        this.target = retryResult;
        resource = readinessHash;
        this.claimed = completed;
        this.socket = operationPromise;
        this.extra = targetPromise;
    }

    public DiagnosticConnectTask(
            long operationId, Sensor deliverySequence, GalnerioAndroidDiagnostics diagnostics,
            Ref.ObjectRef operationPromise, String source, String channel, String retryResult,
            String readinessHash, AtomicBoolean completed) {
        mode = 1;
        this.diagnostics = diagnostics;
        deviceAddress = source;
        sessionId = channel;
        startedAt = operationId;
        this.target = retryResult;
        this.claimed = completed;
        resource = readinessHash;
        this.socket = operationPromise;
        this.extra = deliverySequence;
    }

    public DiagnosticConnectTask(
            BluetoothAdapter adapter, BluetoothSocket socket, AtomicBoolean claimed, GalnerioAndroidDiagnostics diagnostics,
            String address, String requestId, String accessMode, long startedAt, UUID recheckDelayMillis) {
        mode = 2;
        resource = adapter;
        this.socket = socket;
        this.claimed = claimed;
        this.diagnostics = diagnostics;
        deviceAddress = address;
        sessionId = requestId;
        target = accessMode;
        this.startedAt = startedAt;
        extra = recheckDelayMillis;
    }

    @Override public void run() {
        try {
            switch (mode) {
                case 0: {
                    String channel = (String) resource;
                    Ref.ObjectRef operationPromise = (Ref.ObjectRef) socket;
                    Ref.ObjectRef targetPromise = (Ref.ObjectRef) extra;
                    JSONObject fields = new JSONObject()
                            .put("state", "not_connected")
                            .put("peer_id", target).put("device_address_hash", channel);
                    // The timeout goes through completeProbe with the same flag that other
                    // completions of this probe use.
                    GalnerioAndroidDiagnostics.completeProbe(claimed, diagnostics, operationPromise, targetPromise, GalnerioAndroidDiagnostics.buildResult(
                            deviceAddress, sessionId, startedAt, "timeout", true, "granted",
                            fields, "WIFI_DIRECT_CONNECT_TIMEOUT"));
                    return;
                }
                case 1: {
                    String channel = (String) resource;
                    // timeout_ms is reported as a fixed 1200; it is not taken from how the task
                    // was scheduled.
                    JSONObject fields = new JSONObject().put("target", target).put("timeout_ms", 1200L);
                    GalnerioAndroidDiagnostics.finishSignificantMotion(
                            claimed, diagnostics, channel, deviceAddress, sessionId, startedAt, target,
                            (Ref.ObjectRef) socket, (Sensor) extra, GalnerioAndroidDiagnostics.buildResult(
                                    deviceAddress, sessionId, startedAt, "timeout", true, "not_required",
                                    fields, "SIGNIFICANT_MOTION_TIMEOUT"));
                    return;
                }
                default: {
                    BluetoothAdapter adapter = (BluetoothAdapter) resource;
                    BluetoothSocket localSocket = (BluetoothSocket) socket;
                    ConcurrentHashMap contactPrivacyStates = diagnostics.connectedSockets;
                    ConcurrentHashMap successCallback = diagnostics.pendingSockets;
                    ConcurrentHashMap bluetoothRetryResult = diagnostics.pendingConnects;
                    Exception failure;
                    try {
                        // Discovery is cancelled before the blocking connect(), which slows
                        // connections while running. This branch must run off the main thread.
                        adapter.cancelDiscovery();
                        localSocket.connect();
                        // Only the first completion reports; when the attempt was already claimed the socket is dropped.
                        if (claimed.compareAndSet(false, true)) {
                            // Two-argument remove only drops entries that still map to this
                            // attempt's flag or socket, so a newer attempt for the same address is
                            // left alone.
                            bluetoothRetryResult.remove(deviceAddress, claimed);
                            successCallback.remove(deviceAddress, localSocket);
                            // From here the connected map holds the socket; this task no longer
                            // closes it.
                            contactPrivacyStates.put(deviceAddress, localSocket);
                            JSONObject fields = new JSONObject()
                                    .put("transport", "rfcomm")
                                    .put("state", "connected")
                                    .put("address_hash", GalnerioAndroidDiagnostics.hashAddress(deviceAddress))
                                    .put("service_uuid", ((UUID) extra).toString());
                            diagnostics.emitEvent("galnerio:diagnostic", GalnerioAndroidDiagnostics.buildResult(sessionId, target, startedAt, "ok", true, "granted", fields, null), null);
                            return;
                        }
                        try {
                            // A connection that finishes after another completion is closed; close
                            // failures are swallowed.
                            localSocket.close();
                        } catch (Throwable streamClose) {
                            // Close failures are ignored.
                        }
                        return;
                    } catch (Exception exception) {
                        // This also catches failures after the claim, such as building fields or
                        // emitting. The socket is then removed and closed, but nothing is reported
                        // because the flag is already set.
                        failure = exception;
                    }
                    // Cleanup runs whether or not this attempt won the claim.
                    bluetoothRetryResult.remove(deviceAddress, claimed);
                    successCallback.remove(deviceAddress, localSocket);
                    contactPrivacyStates.remove(deviceAddress, localSocket);
                    try {
                        localSocket.close();
                    } catch (Throwable streamClose) {
                        // Close failures are ignored.
                    }
                    // Only an unclaimed attempt records the crash and emits the error.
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
            throw sneakyThrow(undeclared);
        }
    }

    // Lets checked exceptions such as JSONException pass through run() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
