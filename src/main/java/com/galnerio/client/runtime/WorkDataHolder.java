/*
 * Clears the diagnostics object's p2pChannel when Wi-Fi Direct reports the channel disconnected.
 */
package com.galnerio.client.runtime;

import android.net.wifi.p2p.WifiP2pManager;

public final class WorkDataHolder implements WifiP2pManager.ChannelListener {
    public final GalnerioAndroidDiagnostics owner;

    public WorkDataHolder(GalnerioAndroidDiagnostics diagnostics) {
        this.owner = diagnostics;
    }

    @Override
    public final void onChannelDisconnected() {
        this.owner.p2pChannel = null;
    }
}
