/*
 * Starts a single Wi-Fi Direct peer query for a diagnostics command. Two shared flags stop it once
 * the query is stopped and make it start at most once. Before requesting peers it posts a watchdog
 * task that runs after 2000 ms and stores it on diagnostics as pendingTimeout. Peer results go to
 * a PeerListCallback. If requestPeers throws, the query is completed at once with an error result.
 */
package com.galnerio.client.runtime;

import android.content.BroadcastReceiver;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class WifiDirectPeerQuery implements Function0 {
    public final GalnerioAndroidDiagnostics diagnostics;
    /**
     * Shared with the callback, the watchdog and completePeerQuery; once set, later invocations
     * return without doing anything.
     */
    public final AtomicBoolean stopped;
    public final AtomicBoolean started;
    public final String command;
    public final String requestId;
    public final long startTimeMillis;
    public final WifiP2pManager manager;
    public final WifiP2pManager.Channel channel;
    /**
     * Holds the BroadcastReceiver, read once when the query starts.
     */
    public final Ref.ObjectRef receiverHolder;

    public WifiDirectPeerQuery(AtomicBoolean stopped, AtomicBoolean started, GalnerioAndroidDiagnostics diagnostics, String command, String requestId, long startTimeMillis, WifiP2pManager manager, WifiP2pManager.Channel channel, Ref.ObjectRef receiverHolder) {
        this.stopped = stopped;
        this.started = started;
        this.diagnostics = diagnostics;
        this.command = command;
        this.requestId = requestId;
        this.startTimeMillis = startTimeMillis;
        this.manager = manager;
        this.channel = channel;
        this.receiverHolder = receiverHolder;
    }

    @Override
    public final Object invoke() {
        AtomicBoolean stopped = this.stopped;
        AtomicBoolean started = this.started;
        GalnerioAndroidDiagnostics diagnostics = this.diagnostics;
        String command = this.command;
        String requestId = this.requestId;
        long startTimeMillis = this.startTimeMillis;
        WifiP2pManager manager = this.manager;
        WifiP2pManager.Channel channel = this.channel;
        Ref.ObjectRef receiverHolder = this.receiverHolder;
        if (stopped.get()) {
            return Unit.INSTANCE;
        }
        // compareAndSet makes the query start only once, even if two invocations race.
        if (!started.compareAndSet(false, true)) {
            return Unit.INSTANCE;
        }
        // The watchdog is posted before the request, so the query still ends if no peer list ever
        // arrives.
        AskTask watchdogTask = new AskTask(diagnostics, receiverHolder, stopped, command, requestId, startTimeMillis, 2);
        diagnostics.pendingTimeout = watchdogTask;
        diagnostics.handler.postDelayed(watchdogTask, 2000L);
        // A receiver put into the holder after this point is not seen by this query.
        BroadcastReceiver receiver = (BroadcastReceiver) receiverHolder.element;
        try {
            manager.requestPeers(channel, new PeerListCallback(stopped, diagnostics, receiver, command, requestId, startTimeMillis));
        }
        catch (Exception exception) {
            JSONObject details = new JSONObject();
            String message = exception.getMessage();
            if (message == null) {
                message = "WIFI_DIRECT_PEER_QUERY_FAILED";
            }
            JSONObject result = GalnerioAndroidDiagnostics.buildResult(command, requestId, startTimeMillis, "error", true, "granted", details, message);
            // The error result completes the query through the same path the callback uses,
            // passing the receiver and the stop flag.
            diagnostics.completePeerQuery(receiver, stopped, result);
        }
        return Unit.INSTANCE;
    }
}
