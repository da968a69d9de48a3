package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

/**
 * Moves the result onto the activity's handler instead of handling it on the calling thread. The
 * argument is cast to U1.i, so any other type throws.
 */
public final class ResultPoster implements Function1 {
    public final MainActivity activity;
    public final String message;
    public final JSONArray entries;
    public final int retryCount;

    public ResultPoster(MainActivity mainActivity, String str, JSONArray jSONArray, int i) {
        this.activity = mainActivity;
        this.message = str;
        this.entries = jSONArray;
        this.retryCount = i;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity = this.activity;
        mainActivity.handler.post(new DeliverResultRunnable(mainActivity, this.message, (U1.i) obj, this.entries, this.retryCount));
        return U1.m_2.a;
    }
}
