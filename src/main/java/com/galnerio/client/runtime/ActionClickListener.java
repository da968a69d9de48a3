/*
 * Handles a click by its kind: kind 0 runs the Function0 held in target, and any other kind
 * finishes the OutputMessageActivity held in target.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // target must have the type its kind expects; a mismatched pair throws ClassCastException
        // at the cast when the view is clicked.
        switch (this.kind) {
            case 0:
                Function0 onContinue = (Function0) this.target;
                onContinue.invoke();
                return;
            default:
                Activity activity = (OutputMessageActivity) this.target;
                activity.finish();
                return;
        }
    }
}
