/*
 * Handles one reply to a Wi-Fi Direct connection-info request and either finishes the probe or
 * schedules another attempt. The shared AtomicBoolean links this listener with the poll task and
 * the timeout, so whichever ends the probe first makes the others stop. The two Ref holders are
 * read at reply time, so objects stored in them after this listener was built are still seen.
 */
package com.galnerio.client.runtime;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Receives one connection-info answer of a Wi-Fi Direct connect. A formed group completes the
 * probe as connected; otherwise the poll task runs again after a second, until the probe is
 * completed or its timeout fires.
 */
public final class WifiP2pConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {
    /**
     * Shared flag, true once the probe has been completed or timed out.
     */
    public final AtomicBoolean cancelled;
    public final String peerId;
    public final String deviceAddressHash;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final String operationId;
    public final String source;
    public final long startedAt;
    /**
     * Attempt number, reported as attempt in the result.
     */
    public final long sequence;
    public final Ref.ObjectRef successCallback;
    public final Ref.ObjectRef errorCallback;

    public WifiP2pConnectionInfoListener(
            AtomicBoolean cancelled,
            String peerId,
            String deviceAddressHash,
            GalnerioAndroidDiagnostics diagnostics,
            String operationId,
            String source,
            long startedAt,
            long sequence,
            Ref.ObjectRef successCallback,
            Ref.ObjectRef errorCallback) {
        this.cancelled = cancelled;
        this.peerId = peerId;
        this.deviceAddressHash = deviceAddressHash;
        this.diagnostics = diagnostics;
        this.operationId = operationId;
        this.source = source;
        this.startedAt = startedAt;
        this.sequence = sequence;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        try {
            // A completed or timed-out probe ignores late answers.
            if (cancelled.get()) {
                return;
            }
            // A null info counts the same as a group not yet formed.
            if (info != null && info.groupFormed) {
                JSONObject fields = new JSONObject()
                        .put("state", "connected")
                        .put("peer_id", peerId)
                        .put("device_address_hash", deviceAddressHash)
                        .put("group_owner", info.isGroupOwner)
                        .put("attempt", sequence);
                // successCallback holds the poll task and errorCallback the receiver, in the order
                // completeProbe takes them.
                GalnerioAndroidDiagnostics.completeProbe(cancelled, diagnostics, errorCallback, successCallback,
                        GalnerioAndroidDiagnostics.buildResult(operationId, source, startedAt, "ok", true, "granted", fields, null));
                return;
            }
            // Read through the holder at reply time; a null element means nothing is retried and
            // the probe is left to its timeout.
            Runnable poll = (Runnable) successCallback.element;
            if (poll != null) {
                // Each retry waits 1000 ms on the diagnostics handler, so requests repeat about
                // once a second until the flag is set.
                diagnostics.handler.postDelayed(poll, 1000L);
            }
        } catch (Throwable undeclared) {
            // Rethrows whatever the body threw, JSONException from put included, without wrapping
            // it.
            throw sneakyThrow(undeclared);
        }
    }

    // Lets checked exceptions such as JSONException pass through the callback unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // throw at the call site only meets Java's rule that the catch block end abruptly.
        throw (T) thrown;
    }
}
