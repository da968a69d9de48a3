/*
 * Handles the platform's answer to a Wi-Fi Direct peer discovery request. Success does nothing
 * here, since peers are reported later through the peers-changed broadcast. Failure settles the
 * peer query through completePeerQuery with the platform reason code.
 */
package com.galnerio.client.runtime

import android.content.BroadcastReceiver
import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class WifiDirectDiscoverListener(
    private val owner: GalnerioAndroidDiagnostics,
    private val receiverRef: Ref.ObjectRef<BroadcastReceiver>,
    private val settled: AtomicBoolean,
    private val operationId: String,
    private val sessionId: String,
    private val startedAtMillis: Long,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() = Unit

    override fun onFailure(reason: Int) {
        // receiverRef must be set before discovery starts, because the receiver is handed to
        // completePeerQuery; a null ref throws like an uninitialized lateinit.
        owner.completePeerQuery(
                receiverRef.element
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property receiver has not been initialized",
                    ),
            settled,
                GalnerioAndroidDiagnostics.buildResult(
                    operationId,
                    sessionId,
                    startedAtMillis,
                    "error",
                    true,
                    "granted",
                    JSONObject().put("reason_code", reason),
                    "WIFI_DIRECT_DISCOVER_FAILED",
                ),
        )
    }
}
