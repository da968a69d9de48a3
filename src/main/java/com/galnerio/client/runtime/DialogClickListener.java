/*
 * Dismisses the dialog and then answers the stored JsResult: modes 0 and 1 confirm it, while mode
 * 2 and any higher mode cancel it. The button index passed in which is never read, so the mode
 * alone decides the answer. The default branch needs a JsPromptResult and throws
 * ClassCastException for any other result.
 */
package com.galnerio.client.runtime;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public DialogClickListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    public final int mode;
    public final JsResult result;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                                // Every branch dismisses first, so the dialog closes even if
                                // answering the result throws.
                                dialog.dismiss();
                                this.result.confirm();
                break;
            }
            case 1: {
                                dialog.dismiss();
                                this.result.confirm();
                break;
            }
            case 2: {
                                dialog.dismiss();
                                this.result.cancel();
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
