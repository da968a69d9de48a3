/*
 * Collects BLE scan results into a shared map while a scan runs, and reports a scan failure
 * through finishBleScan. Each result is stored as a JSON record with a hashed address, the device
 * name if readable, the signal strength and, on API 26 and up, connectability. The map is filled
 * in place and never read back here, and this class does not end a successful scan. Whoever holds
 * the same map, scanActive flag and stopHandle finishes it.
 */
package com.galnerio.client.runtime

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class BleScanCallback(
    private val results: LinkedHashMap<String, JSONObject>,
    private val owner: GalnerioAndroidDiagnostics,
    private val operationId: String,
    private val sessionId: String,
    private val timeoutMillis: Long,
    private val scanActive: AtomicBoolean,
    private val scanner: BluetoothLeScanner,
    private val stopHandle: Ref.ObjectRef<Runnable>,
) : ScanCallback() {
    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Despite its name, this holds the raw address and is the map key. A repeat sighting of
        // the same device overwrites its earlier entry, and all devices without an address share
        // the "unknown" key.
        val addressHash = result.device.address ?: "unknown"
        // Reading the device name is wrapped so that a thrown error becomes a null name instead of
        // losing the whole record.
        results[addressHash] =
            JSONObject()
                .put("address_hash", GalnerioAndroidDiagnostics.hashAddress(addressHash))
                .put(
                    "name",
                    runCatching { result.device.name }.getOrNull(),
                )
                .put("rssi", result.rssi)
                .put(
                    "connectable",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        result.isConnectable
                    } else {
                        // Below API 26 the connectable flag is not available, so JSON null is
                        // written and the key stays present.
                        JSONObject.NULL
                    },
                )
    }

    /**
     * Batched results are replayed one by one through onScanResult, so they land in the same map
     * with the same overwrite-by-address rule.
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        for (result in results) {
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        // The failure goes to finishBleScan together with the scan flag, scanner and stop handle.
        // The platform's error code is carried in the payload.
        GalnerioAndroidDiagnostics.finishBleScan(
            scanActive,
            owner,
            scanner,
            stopHandle,
                GalnerioAndroidDiagnostics.buildResult(
                    operationId,
                    sessionId,
                    timeoutMillis,
                    "error",
                    true,
                    "granted",
                    JSONObject().put("scan_error_code", errorCode),
                    "BLE_SCAN_FAILED",
                ),
        )
    }
}
