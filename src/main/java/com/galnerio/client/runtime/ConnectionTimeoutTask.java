/*
 * Holds one of two timeout tasks, and the constructor used sets mode to pick which. Mode 0 handles
 * a BLE GATT connect that ran too long: if this task is first to set the shared terminal flag, it
 * drops the pending map entries for the address, disconnects and closes the GATT, and emits a
 * timeout diagnostic. Mode 1 starts NFC reader mode with a tag callback, then posts a
 * TimeoutRunnable on the diagnostics handler. If reader mode fails to start, it reports an error
 * through the cleanup callback and schedules nothing.
 */
package com.galnerio.client.runtime;

import android.bluetooth.BluetoothGatt;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;

import org.json.JSONObject;

public final class ConnectionTimeoutTask implements Runnable {
    /**
     * Builds the BLE timeout as mode 0 and leaves the NFC adapter and cleanup callback null.
     */
    public ConnectionTimeoutTask(AtomicBoolean terminal, GalnerioAndroidDiagnostics diagnostics, String address, BluetoothGatt gatt, String tag, String label, long startedAt, long timeoutMs) {
        mode = 0;
        this.terminal = terminal;
        this.diagnostics = diagnostics;
        this.address = address;
        this.gatt = gatt;
        this.tag = tag;
        this.label = label;
        this.startedAt = startedAt;
        this.timeoutMs = timeoutMs;
        this.adapter = null;
        this.endWithPayload = null;
    }

    /**
     * Builds the NFC start task as mode 1, which the switch sends to the default branch, and
     * leaves the terminal flag and GATT null.
     */
    public ConnectionTimeoutTask(NfcAdapter adapter, GalnerioAndroidDiagnostics diagnostics, NfcCleanupCallback endWithPayload, String address, String tag, long startedAt, long timeoutMs, String label) {
        mode = 1;
        this.adapter = adapter;
        this.diagnostics = diagnostics;
        this.endWithPayload = endWithPayload;
        this.address = address;
        this.tag = tag;
        this.startedAt = startedAt;
        this.timeoutMs = timeoutMs;
        this.label = label;
        this.terminal = null;
        this.gatt = null;
    }

    public final int mode;
    public final AtomicBoolean terminal;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final String address;
    public final BluetoothGatt gatt;
    public final String tag;
    public final String label;
    public final long timeoutMs;
    public final long startedAt;

    public final NfcAdapter adapter;
    public final NfcCleanupCallback endWithPayload;

    @Override
    public final void run() {
        try {
                switch (mode) {
                    case 0: {
                        final AtomicBoolean triggered = terminal;
                        final BluetoothGatt gatt = this.gatt;
                    
                        // compareAndSet makes the teardown happen once: whoever sets the shared
                        // flag first owns the outcome, and if it is already true this timeout does
                        // nothing.
                        if (triggered.compareAndSet(false, true)) {
                            // The two-argument remove deletes an entry only while it still maps to
                            // this flag or GATT, so a newer attempt for the same address stays in
                            // place.
                            diagnostics.settledByAddress.remove(address, triggered);
                            diagnostics.pendingGatts.remove(address, gatt);
                    
                            // Disconnect and close run in separate try blocks so a failing
                            // disconnect still lets close run; each failure is wrapped in a Result
                            // that is dropped.
                            try {
                                gatt.disconnect();
                            } catch (Throwable error) {
                                ResultKt.createFailure(error);
                            }
                    
                            try {
                                gatt.close();
                            } catch (Throwable error) {
                                ResultKt.createFailure(error);
                            }
                    
                            // The payload holds only the hashAddress output, not the raw address.
                            JSONObject diagnostic = new JSONObject().put("transport", "ble_gatt").put("address_hash", GalnerioAndroidDiagnostics.hashAddress(address));
                            diagnostic = diagnostic.put("timeout_ms", timeoutMs);
                            JSONObject bridged = GalnerioAndroidDiagnostics.buildResult(this.tag, this.label, this.startedAt, "timeout", true, "granted", diagnostic, "BLE_GATT_CONNECTION_TIMEOUT");
                            diagnostics.emitEvent("galnerio:diagnostic", bridged, null);
                        }
                    
                        break;
                    }
                    default: {
                        boolean started;
    
                        try {
                            NfcAdapter adapter = this.adapter;
                            // Reader mode listens on NFC-A, B, F and V and skips the NDEF check.
                            // The tag callback and the later TimeoutRunnable both get the same
                            // cleanup callback, whose guard delivers only the first result.
                            adapter.enableReaderMode(this.diagnostics.activity, new NfcTagCallback(this.diagnostics, this.address, this.tag, this.startedAt, this.label, this.endWithPayload), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, new Bundle());
                            started = true;
                        } catch (Exception error) {
                            started = false;
                            JSONObject diagnostic = new JSONObject();
                            String message = error.getMessage();
                            // A null exception message falls back to the code
                            // NFC_LISTENER_START_FAILED, and the details object is empty.
                            JSONObject bridged = GalnerioAndroidDiagnostics.buildResult(address, tag, startedAt, "error", true, "not_required", diagnostic, message == null ? "NFC_LISTENER_START_FAILED" : message);
                            endWithPayload.invoke(bridged);
                        }
    
                        // With no reader running there is nothing to time out, so no timeout is
                        // posted.
                        if (!started) {
                            break;
                        }
    
                        long timeoutMs = this.timeoutMs;
                        // The delay counts timeoutMs from the moment reader mode starts, not from
                        // startedAt.
                        diagnostics.handler.postDelayed(new TimeoutRunnable(this.endWithPayload, this.diagnostics, this.address, this.tag, this.startedAt, timeoutMs), timeoutMs);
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
        // The cast to T is unchecked and erased, so this throws any throwable without wrapping it
        // and never returns; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
