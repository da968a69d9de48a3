package com.galnerio.client.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class SentinelReceiver(
    private val owner: GalnerioAndroidDiagnostics,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts without a string "payload" extra are dropped. ui_delivery_persisted defaults
        // to false, and this path never carries a transport nonce.
        val json = intent?.getStringExtra("payload") ?: return
        owner.activity.handleSentinelEvent(
            json = json,
            uiDeliveryPersisted = intent.getBooleanExtra("ui_delivery_persisted", false),
            transportNonce = null,
        )
    }
}
