/*
 * Resumes MainActivity item delivery from the item after startIndex in items. Both modes call
 * deliverFrom with startIndex + 1 and return Unit.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;

public final class ItemRetryAction implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final JSONArray items;
    public final int startIndex;

    public ItemRetryAction(MainActivity activity, JSONArray items, int startIndex, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
        this.startIndex = startIndex;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // For example, a startIndex of 2 resumes at index 3, which skips the item at
                // startIndex.
                this.activity.deliverFrom(this.items, this.startIndex + 1);
                return kotlin.Unit.INSTANCE;
            default:
                this.activity.deliverFrom(this.items, this.startIndex + 1);
                return kotlin.Unit.INSTANCE;
        }
    }
}
