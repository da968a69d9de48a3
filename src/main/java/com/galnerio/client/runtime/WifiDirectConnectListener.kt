/*
 * Handles the platform's answer to a Wi-Fi Direct connect request. Acceptance only starts polling:
 * the shared poll task is posted to the owner's handler, and the outcome is left to that task. A
 * rejected request settles the probe through completeProbe with the peer id, the hashed device
 * address and the platform reason code, passing along the receiver and poll-task references and
 * the settled flag.
 */
package com.galnerio.client.runtime

import android.content.BroadcastReceiver
import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class WifiDirectConnectListener(
    private val startedAtMillis: Long,
    private val owner: GalnerioAndroidDiagnostics,
    private val pollTaskRef: Ref.ObjectRef<Runnable>,
    private val receiverRef: Ref.ObjectRef<BroadcastReceiver>,
    private val operationId: String,
    private val sessionId: String,
    private val peerId: String,
    private val deviceAddressHash: String,
    private val settled: AtomicBoolean,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        // The poll task must be stored in pollTaskRef before connect is called. If it is still
        // null, onSuccess throws just as an uninitialized lateinit would.
        val pollTask =
            pollTaskRef.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property poll_connection has not been initialized",
                )
        // onSuccess means only that the request was accepted, not that a connection exists, which
        // is why the state is polled afterwards.
        owner.handler.post(pollTask)
    }

    override fun onFailure(reason: Int) {
        GalnerioAndroidDiagnostics.completeProbe(
            settled,
            owner,
            receiverRef,
            pollTaskRef,
                GalnerioAndroidDiagnostics.buildResult(
                    operationId,
                    sessionId,
                    startedAtMillis,
                    "error",
                    true,
                    "granted",
                        JSONObject()
                            .put("peer_id", peerId)
                            .put("device_address_hash", deviceAddressHash)
                            .put("reason_code", reason),
                    "WIFI_DIRECT_CONNECT_FAILED",
                ),
        )
    }
}
