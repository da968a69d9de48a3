package com.galnerio.client.runtime;

import android.webkit.ValueCallback;

/**
 * Settles the UI-delivery readiness probe: the page is ready only when the evaluated check
 * returned the JSON text true.
 */
public final class DeliveryReadyCallback implements ValueCallback<String> {
    public final SingleShotCallback callback;

    public DeliveryReadyCallback(SingleShotCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(String value) {
        this.callback.invoke("true".equals(value));
    }
}
