/*
 * Runnable that ResultPoster posts to the activity's handler. It passes the request id and raw
 * result to reportDeliveryFailure, along with an ItemRetryAction built from the same activity,
 * items and mode.
 */
package com.galnerio.client.runtime;

import org.json.JSONArray;

public final class DeliverResultRunnable implements Runnable {
    public final MainActivity activity;
    public final String requestId;
    public final Object result;
    public final JSONArray items;
    public final int mode;

    public DeliverResultRunnable(MainActivity mainActivity, String str, Object result, JSONArray jSONArray, int i) {
        this.activity = mainActivity;
        this.requestId = str;
        this.result = result;
        this.items = jSONArray;
        this.mode = i;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.reportDeliveryFailure(this.requestId, this.result, new ItemRetryAction(mainActivity, this.items, this.mode, 1));
    }
}
