package com.galnerio.client.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class SentinelReceiver(
    private val owner: GalnerioAndroidDiagnostics,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts without a string "payload" extra are dropped. ui_delivery_persisted defaults
        // to false, and this path passes no onProcessed callback.
        val json = intent?.getStringExtra("payload") ?: return
        owner.activity.handleSentinelEvent(
            json,
            intent.getBooleanExtra("ui_delivery_persisted", false),
            null,
        )
    }
}
