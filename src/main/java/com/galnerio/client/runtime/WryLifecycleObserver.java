package com.galnerio.client.runtime;

public final class WryLifecycleObserver implements androidx.lifecycle.e {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public void d(androidx.lifecycle.t_2 owner) {
        // The two native calls always run in this order, on every call.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
