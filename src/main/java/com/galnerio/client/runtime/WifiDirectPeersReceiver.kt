/*
 * Forwards Wi-Fi Direct peers-changed broadcasts to a callback and ignores every other action,
 * including a null intent. It keeps no state of its own.
 */
package com.galnerio.client.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager

internal class WifiDirectPeersReceiver(
    private val peersChangedCallback: () -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION) {
            peersChangedCallback()
        }
    }
}
