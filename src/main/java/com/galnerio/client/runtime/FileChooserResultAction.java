/*
 * Converts a picker activity's result into the Uri array a WebView file chooser callback expects,
 * and calls that callback once per invoke, passing null when nothing usable came back. Mode 0
 * gathers a multi-selection from ClipData and otherwise defers to FileChooserParams.parseResult.
 * Any other mode takes only the Intent's single data Uri. Returning Unit lets it serve as a Kotlin
 * result handler.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class FileChooserResultAction implements Function1 {
    public FileChooserResultAction(ValueCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    public final int mode;
    public final ValueCallback callback;

    @Override
    public final Object invoke(Object value) {
                final ActivityResult result = (ActivityResult) value;
                switch (mode) {
                    case 0: {
                        final ValueCallback<Uri[]> pendingCallback = callback;
                        final Uri[] choices;
                        final Intent resultData = result != null ? result.getData() : null;
                    
                        // On RESULT_OK with ClipData, each clip item's Uri is collected in clip
                        // order; for example, three picked files give an array of length 3.
                        if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                            // RESULT_OK with no Intent throws NullPointerException here instead of
                            // reaching parseResult.
                            Intrinsics.checkNotNull(resultData);
                            if (resultData.getClipData() != null) {
                                ClipData clip = resultData.getClipData();
                                Intrinsics.checkNotNull(clip);
                                Uri[] array = new Uri[clip.getItemCount()];
                    
                                for (int index = 0; index < array.length; index++) {
                                    ClipData pickedClip = resultData.getClipData();
                                    Intrinsics.checkNotNull(pickedClip);
                                    array[index] = pickedClip.getItemAt(index).getUri();
                                }
                    
                                choices = array;
                            } else {
                                // result is known to be non-null in this branch, so the ternary
                                // always reads getResultCode.
                                int resultCode = result != null ? result.getResultCode() : 0;
                                choices = WebChromeClient.FileChooserParams.parseResult(resultCode, resultData);
                            }
                        } else {
                            // A null result is treated as code 0, which equals RESULT_CANCELED,
                            // and parseResult gives null for any code other than RESULT_OK.
                            int resultCode = result != null ? result.getResultCode() : 0;
                            choices = WebChromeClient.FileChooserParams.parseResult(resultCode, resultData);
                        }
                    
                        pendingCallback.onReceiveValue(choices);
                    
                        return Unit.INSTANCE;
                    }
                    default: {
                        final ValueCallback<Uri[]> pendingCallback = callback;
                        final Uri[] choice;
                    
                        // Only RESULT_OK gives a one-element array, and its element is the
                        // Intent's data Uri, which can itself be null. Any other code or a null
                        // result sends null.
                        if (result != null
                                && result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            // RESULT_OK without an Intent throws NullPointerException here.
                            Intrinsics.checkNotNull(data);
                            choice = new Uri[] {
                            data.getData()
                            };
                        } else {
                            choice = null;
                        }
                    
                        pendingCallback.onReceiveValue(choice);
                    
                        return Unit.INSTANCE;
                    }
                }
            }
}
