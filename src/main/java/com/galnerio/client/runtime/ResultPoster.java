package com.galnerio.client.runtime;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

/**
 * Moves the result onto the activity's handler instead of handling it on the calling thread. The
 * argument is the result value as it came, or a kotlin.Result.Failure.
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
        mainActivity.handler.post(new DeliverResultRunnable(mainActivity, this.message, obj, this.entries, this.retryCount));
        return Unit.INSTANCE;
    }
}
