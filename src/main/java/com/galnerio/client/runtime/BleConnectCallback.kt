/*
 * Turns the GATT connection-state callbacks for one BLE connect attempt into a single diagnostic
 * event sent through the owner. The shared settled flag decides who reports: whichever party first
 * flips it from false to true emits, and later arrivals only clean up. On success the gatt moves
 * from the owner's pendingGatts map to connectedGatts under the same address. On a disconnect or a
 * failed status it is removed from both maps and closed.
 */
package com.galnerio.client.runtime

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

@SuppressLint("MissingPermission")
internal class BleConnectCallback(
    private val settled: AtomicBoolean,
    private val owner: GalnerioAndroidDiagnostics,
    private val address: String,
    private val operationId: String,
    private val sessionId: String,
    private val startedAtMillis: Long,
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Only a success status together with STATE_CONNECTED counts as a connection. A success
        // status with STATE_CONNECTING, for example, matches neither branch and is ignored.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // Already settled elsewhere (e.g. timed out): drop this late connection.
            if (!settled.compareAndSet(false, true)) {
                // The two-argument remove drops the entry only if it still maps to this gatt, so a
                // newer attempt for the same address is left in place.
                owner.pendingGatts.remove(address, gatt)
                runCatching { gatt.disconnect() }
                runCatching { gatt.close() }
                return
            }
            // Only the winner of the flag gets here, so the connection is recorded and reported
            // once. The payload carries a hashed address, not the raw one.
            owner.settledByAddress.remove(address, settled)
            owner.pendingGatts.remove(address, gatt)
            owner.connectedGatts[address] = gatt
            val result =
                GalnerioAndroidDiagnostics.buildResult(
                    operationId,
                    sessionId,
                    startedAtMillis,
                    "ok",
                    true,
                    "granted",
                        JSONObject().put("transport", "ble_gatt").put("state", "connected")
                            .put("address_hash", GalnerioAndroidDiagnostics.hashAddress(address)),
                    null,
                )
            owner.emitEvent("galnerio:diagnostic", result, null)
            return
        }
        // Reached for STATE_DISCONNECTED or any failed status, including a drop after an earlier
        // successful connect, which is why connectedGatts is cleared as well.
        if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            owner.settledByAddress.remove(address, settled)
            owner.pendingGatts.remove(address, gatt)
            owner.connectedGatts.remove(address, gatt)
            runCatching { gatt.close() }
            // The cleanup above runs whatever the flag says, but the error event is emitted only
            // if nothing has settled yet. A disconnect after a reported connection therefore
            // produces no second event.
            if (settled.compareAndSet(false, true)) {
                val result =
                    GalnerioAndroidDiagnostics.buildResult(
                        operationId,
                        sessionId,
                        startedAtMillis,
                        "error",
                        true,
                        "granted",
                            JSONObject().put("transport", "ble_gatt").put("state", "disconnected")
                                .put("gatt_status", status)
                                .put("address_hash", GalnerioAndroidDiagnostics.hashAddress(address)),
                        "BLE_GATT_CONNECTION_FAILED",
                    )
                owner.emitEvent("galnerio:diagnostic", result, null)
            }
        }
    }
}
