/*
 * Handles the device-found form of a companion-device pairing request. The found device's
 * IntentSender is posted to the owner's handler as a PendingRequestTask, and a failure is recorded
 * for requestId as an error result. Unlike the association callback, this class records no success
 * itself.
 */
package com.galnerio.client.runtime

import android.companion.CompanionDeviceManager
import android.content.IntentSender
import org.json.JSONObject

internal class BluetoothPairDeviceCallback(
    private val owner: GalnerioAndroidDiagnostics,
    private val requestId: String,
    private val startedAtMillis: Long,
    private val sessionId: String,
) : CompanionDeviceManager.Callback() {
    override fun onDeviceFound(intentSender: IntentSender) {
        owner.handler.post(
            PendingRequestTask(
                owner,
                requestId,
                intentSender,
                startedAtMillis,
                2,
            ),
        )
    }

    @Deprecated("Deprecated in Android platform.")
    override fun onFailure(error: CharSequence?) {
        // The failure message becomes the error code, with BLUETOOTH_PAIRING_FAILED used when it
        // is null.
        owner.recordPairingResult(
            requestId,
            GalnerioAndroidDiagnostics.buildResult(
                sessionId,
                requestId,
                startedAtMillis,
                "error",
                true,
                "granted",
                JSONObject(),
                error?.toString() ?: "BLUETOOTH_PAIRING_FAILED",
            ),
        )
    }
}
