/*
 * When the dialog is cancelled, dismisses it and cancels the stored JsResult, so the waiting
 * WebView call gets a cancel answer. Modes 0 and 1 behave the same. Any other mode first casts the
 * result to JsPromptResult and throws ClassCastException if it is not one.
 */
package com.galnerio.client.runtime;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public DialogCancelListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    public final int mode;
    public final JsResult result;

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0: {
                dialog.dismiss();
                result.cancel();
    
                break;
            }
            case 1: {
                dialog.dismiss();
                result.cancel();
    
                break;
            }
            default: {
                final JsPromptResult result = (JsPromptResult) this.result;
                dialog.dismiss();
                result.cancel();
    
                break;
            }
        }
    }
}
