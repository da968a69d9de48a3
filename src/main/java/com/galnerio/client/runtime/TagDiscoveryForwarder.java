/*
 * Forwards each discovered tag to diagnostics.handler in a DispatchRunnable tagged 6, so the tag
 * is handled on the handler's looper thread rather than in the reader callback.
 */
package com.galnerio.client.runtime;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class TagDiscoveryForwarder implements NfcAdapter.ReaderCallback {
    public final GalnerioAndroidDiagnostics diagnostics;

    public TagDiscoveryForwarder(GalnerioAndroidDiagnostics diagnostics) {
        this.diagnostics = diagnostics;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        diagnostics.handler.post(new DispatchRunnable(6, diagnostics, tag));
    }
}
