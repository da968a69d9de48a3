/*
 * Holds one of two timeout tasks, and the constructor used picks which. Mode 0 ends a BLE scan: it
 * packs the devices collected so far into an ok result and hands it, with the shared flag, scanner
 * and callback holder, to finishBleScan. Mode 1 handles an RFCOMM socket connect that ran too
 * long: if this task wins the shared flag, it drops the pending entries for the address, closes
 * the socket and emits a timeout diagnostic. Checked JSON exceptions propagate unwrapped.
 */
package com.galnerio.client.runtime;

import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScanOrSocketTimeoutTask implements Runnable {
    /**
     * Socket-timeout constructor; sets mode 1 and leaves the scan fields null.
     */
    public ScanOrSocketTimeoutTask(AtomicBoolean called, GalnerioAndroidDiagnostics diagnostics, String address, BluetoothSocket socket, String tag, String label, long startedAt, UUID serviceUuid, long timeoutMs) {
        mode = 1;
        this.called = called;
        this.diagnostics = diagnostics;
        this.address = address;
        this.socket = socket;
        this.tag = tag;
        this.label = label;
        this.startedAt = startedAt;
        this.serviceUuid = serviceUuid;
        this.timeoutMs = timeoutMs;
        this.devices = null;
        this.scanner = null;
        this.callback = null;
    }

    /**
     * Scan-timeout constructor; sets mode 0 and leaves the address, socket and service UUID null.
     */
    public ScanOrSocketTimeoutTask(GalnerioAndroidDiagnostics diagnostics, String tag, String label, long startedAt, long timeoutMs, LinkedHashMap devices, AtomicBoolean called, BluetoothLeScanner scanner, Ref.ObjectRef callback) {
        mode = 0;
        this.diagnostics = diagnostics;
        this.tag = tag;
        this.label = label;
        this.startedAt = startedAt;
        this.timeoutMs = timeoutMs;
        this.devices = devices;
        this.called = called;
        this.scanner = scanner;
        this.callback = callback;
        this.address = null;
        this.socket = null;
        this.serviceUuid = null;
    }

    public final int mode;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final AtomicBoolean called;
    public final String address;
    public final BluetoothSocket socket;
    public final String tag;
    public final String label;
    public final long timeoutMs;
    public final long startedAt;
    public final UUID serviceUuid;

    public final LinkedHashMap devices;
    public final BluetoothLeScanner scanner;
    public final Ref.ObjectRef callback;

    @Override
    public final void run() {
        try {
                switch (mode) {
                    case 0: {
                        final LinkedHashMap candidates = devices;
                        final var callback = this.callback;
                        final var scanner = this.scanner;
                    
                        // Devices appear in the LinkedHashMap's insertion order. An empty map
                        // gives an empty array, and the scan is still reported as ok.
                        JSONObject diagnostic = new JSONObject()
                                .put("timeout_ms", timeoutMs)
                                .put("devices", new JSONArray(candidates.values()));
                    
                        diagnostic = GalnerioAndroidDiagnostics.buildResult(
                                tag,
                                label,
                                startedAt,
                                "ok",
                                true,
                                "granted",
                                diagnostic,
                                null);
                    
                        // The called flag is passed on rather than tested here, so this branch
                        // does not check it itself.
                        GalnerioAndroidDiagnostics.finishBleScan(
                                called,
                                diagnostics,
                                scanner,
                                callback,
                                diagnostic);
                    
                        break;
                    }
                    default: {
                        final AtomicBoolean terminal = called;
                    
                        // Only the first to set the shared flag acts; if it is already set, this
                        // timeout does nothing.
                        if (terminal.compareAndSet(false, true)) {
                            // The value-checked removes leave any newer entries for the same
                            // address alone.
                            diagnostics.pendingConnects.remove(address, terminal);
                            diagnostics.pendingSockets.remove(address, socket);
                    
                            // A failed close is wrapped in a dropped Result, so the timeout event
                            // is still sent.
                            try {
                                socket.close();
                            } catch (Throwable error) {
                                ResultKt.createFailure(error);
                            }
                    
                            JSONObject diagnostic = new JSONObject().put("transport", "rfcomm").put("address_hash", GalnerioAndroidDiagnostics.hashAddress(address));
                            // serviceUuid is non-null here because only the socket constructor
                            // leads to this branch and it sets the UUID.
                            diagnostic = diagnostic.put("service_uuid", serviceUuid.toString());
                            diagnostic = diagnostic.put("timeout_ms", timeoutMs);
                            JSONObject bridged = GalnerioAndroidDiagnostics.buildResult(tag, label, startedAt, "timeout", true, "granted", diagnostic, "BLUETOOTH_CONNECTION_TIMEOUT");
                            diagnostics.emitEvent("galnerio:diagnostic", bridged, null);
                        }
    
                        break;
                    }
                }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
            }

    // Rethrows checked exceptions such as JSONException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased unchecked cast lets checked exceptions leave run unwrapped; this never
        // returns normally.
        throw (T) thrown;
    }
}
