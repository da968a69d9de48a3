/*
 * Asks the Wi-Fi P2P framework for the current connection info as one step of a diagnostic probe,
 * handing over a listener that carries the same probe state: the shared flag, identifiers, start
 * time, sequence and both callback refs. The shared AtomicBoolean is the first argument to
 * completeProbe, the slot where DiagnosticConnectTask passes its settled flag, and run() makes no
 * request once it is set. Only a synchronous throw from the request is handled here; whatever the
 * listener receives later is its own concern.
 */
package com.galnerio.client.runtime;

import android.net.wifi.p2p.WifiP2pManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Requests the current Wi-Fi Direct connection info unless the probe has already completed.
 * A failing request completes the probe with an error result.
 */
public final class WifiP2pConnectionInfoTask implements Runnable {
    /**
     * Read before the request and passed first to completeProbe, where DiagnosticConnectTask
     * passes its settled flag.
     */
    public final AtomicBoolean cancelled;
    public final WifiP2pManager manager;
    public final WifiP2pManager.Channel channel;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final String operationId;
    public final String source;
    public final long startedAt;
    public final String peerId;
    public final String deviceAddressHash;
    /**
     * Only forwarded to the listener; this class never reads it.
     */
    public final long sequence;
    /**
     * Both refs are only forwarded: to the listener in constructor order, and to completeProbe
     * with the error ref ahead of the success ref.
     */
    public final Ref.ObjectRef successCallback;
    public final Ref.ObjectRef errorCallback;

    public WifiP2pConnectionInfoTask(
            AtomicBoolean cancelled,
            WifiP2pManager manager,
            WifiP2pManager.Channel channel,
            GalnerioAndroidDiagnostics diagnostics,
            String operationId,
            String source,
            long startedAt,
            String peerId,
            String deviceAddressHash,
            long sequence,
            Ref.ObjectRef successCallback,
            Ref.ObjectRef errorCallback) {
        this.cancelled = cancelled;
        this.manager = manager;
        this.channel = channel;
        this.diagnostics = diagnostics;
        this.operationId = operationId;
        this.source = source;
        this.startedAt = startedAt;
        this.peerId = peerId;
        this.deviceAddressHash = deviceAddressHash;
        this.sequence = sequence;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        try {
            // Once the flag is set, no request is made.
            if (cancelled.get()) {
                return;
            }
            try {
                manager.requestConnectionInfo(channel, new WifiP2pConnectionInfoListener(
                        cancelled,
                        peerId,
                        deviceAddressHash,
                        diagnostics,
                        operationId,
                        source,
                        startedAt,
                        sequence,
                        successCallback,
                        errorCallback));
            } catch (Exception request) {
                // Only a throw from building the listener or from requestConnectionInfo lands
                // here; the error code is the exception's message when it has one, so an exception
                // with a null message reports WIFI_DIRECT_CONNECTION_INFO_FAILED.
                JSONObject fields = new JSONObject()
                        .put("peer_id", peerId)
                        .put("device_address_hash", deviceAddressHash);
                String message = request.getMessage();
                GalnerioAndroidDiagnostics.completeProbe(cancelled, diagnostics, errorCallback, successCallback, GalnerioAndroidDiagnostics.buildResult(
                        operationId,
                        source,
                        startedAt,
                        "error",
                        true,
                        "granted",
                        fields,
                        message != null ? message : "WIFI_DIRECT_CONNECTION_INFO_FAILED"));
            }
        } catch (Throwable undeclared) {
            // Anything thrown while building or completing the error result is rethrown unchanged
            // to the executing thread.
            throw sneakyThrow(undeclared);
        }
    }

    // Lets checked exceptions such as JSONException pass through run() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
