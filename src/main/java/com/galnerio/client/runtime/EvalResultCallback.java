/*
 * Turns the string returned by a WebView JavaScript evaluation into either Unit success or a
 * failure Result for the single-shot callback. The value is stripped, and both the bare and the
 * JSON-quoted forms of delivered and not_ready are accepted, since evaluateJavascript returns
 * JSON-encoded values.
 */
package com.galnerio.client.runtime;

import android.webkit.ValueCallback;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EvalResultCallback implements ValueCallback {
    public EvalResultCallback(Function1 resultCallback, SingleShotCallback onResult) {
        this.resultCallback = resultCallback;
        this.onResult = onResult;
    }

    public final Function1 resultCallback;
    public final SingleShotCallback onResult;

    @Override
    public final void onReceiveValue(Object received) {
        String value = (String) received;
        // With no result callback the value is dropped and onResult is never called.
        if (resultCallback == null) {
            return;
        }
    
        // strip removes leading and trailing Unicode whitespace, so " delivered\n" still matches.
        String response = value != null ? value.strip() : null;
        Unit success = Unit.INSTANCE;
        Throwable error = null;
    
        // A null string is reported as UI_WEBVIEW_EVALUATION_REJECTED.
        if (response == null) {
            Object failure = ResultKt.createFailure(new IllegalStateException("UI_WEBVIEW_EVALUATION_REJECTED"));
            onResult.invoke(failure);
            return;
        }
    
        switch (response) {
            case "delivered":
            case "\"delivered\"": {
                onResult.invoke(success);
                break;
            }
    
            // not_ready sets its own error and falls into default, whose null check keeps that
            // error. Any other string, such as "null", becomes UI_WEBVIEW_EVALUATION_REJECTED.
            case "not_ready":
            case "\"not_ready\"": {
                error = new IllegalStateException("UI_WEBVIEW_NOT_READY");
                // falls through to report the failure
            }
    
            default: {
                if (error == null) {
                    error = new IllegalStateException("UI_WEBVIEW_EVALUATION_REJECTED");
                }
    
                Object failure = ResultKt.createFailure(error);
                onResult.invoke(failure);
            }
        }
    }
}
