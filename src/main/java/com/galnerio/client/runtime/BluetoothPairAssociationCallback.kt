/*
 * Reports the outcome of a companion-device association request, on API 33 and up, to the owner
 * under requestId. A created association is recorded as an ok result carrying its id and display
 * name. A failure is recorded as an error whose code is the platform's message or a fixed
 * fallback. When the system needs user confirmation, the IntentSender is wrapped in a
 * PendingRequestTask and posted to the owner's handler rather than run on the callback's thread.
 */
package com.galnerio.client.runtime

import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.content.IntentSender
import android.os.Build
import androidx.annotation.RequiresApi
import org.json.JSONObject

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class BluetoothPairAssociationCallback(
    private val owner: GalnerioAndroidDiagnostics,
    private val requestId: String,
    private val startedAtMillis: Long,
    private val sessionId: String,
) : CompanionDeviceManager.Callback() {
    override fun onAssociationCreated(associationInfo: AssociationInfo) {
        val payload =
            JSONObject()
                .put("association_id", associationInfo.id)
                .put("display_name", associationInfo.displayName)
                .put("associated", true)
        // The result is ok with no error code, and permission is reported as granted.
        val result =
            GalnerioAndroidDiagnostics.buildResult(
                sessionId,
                requestId,
                startedAtMillis,
                "ok",
                true,
                "granted",
                payload,
                null,
            )
        owner.recordPairingResult(requestId, result)
    }

    /**
     * Nothing is recorded here; the request stays open and its result is left to the posted task
     * or a later callback.
     */
    override fun onAssociationPending(intentSender: IntentSender) {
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
        // When the platform gives a message, its text becomes the error code as is; a null message
        // falls back to BLUETOOTH_PAIRING_FAILED. The payload is empty.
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
