/*
 * Confirms a JavaScript prompt with the text from the dialog's EditText, trimmed at both ends,
 * after dismissing the dialog.
 */
package com.galnerio.client.runtime;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public PromptConfirmListener(EditText input, JsPromptResult result) {
                this.input = input;
                this.result = result;
            }

    public final EditText input;
    public final JsPromptResult result;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
    
                var value = this.input.getText().toString();
                int confirmValueStart = 0;
                // For empty input end starts at -1, so the loop never runs and subSequence(0, 0)
                // gives "". The prompt is then confirmed with an empty string, not cancelled.
                int confirmValueEnd = value.length() - 1;
                boolean confirmValueStartDone = false;
    
                // Trims control characters and spaces from both ends of the input.
                while (confirmValueStart <= confirmValueEnd) {
                    // The loop first moves start past leading blanks, then, after the first
                    // non-blank, moves end back. For example, "  ab " ends with start 2 and end 3,
                    // giving "ab"; all-blank input ends with start past end and gives "".
                    var confirmValuePosition = confirmValueStartDone ? confirmValueEnd : confirmValueStart;
                    // Any char at or below U+0020 counts as blank, the same test String.trim uses.
                    boolean isBlank = value.charAt(confirmValuePosition) <= ' ';
    
                    if (confirmValueStartDone) {
                        if (!isBlank) break;
                        confirmValueEnd -= 1;
                        continue;
                    }
    
                    if (!isBlank) {
                        confirmValueStartDone = true;
                    } else {
                        confirmValueStart += 1;
                    }
                }
    
                var confirmValue = value.subSequence(confirmValueStart, confirmValueEnd + 1).toString();
                this.result.confirm(confirmValue);
            }
}
