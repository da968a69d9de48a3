/*
 * Serves two WebView callbacks from one Function1, chosen by branch, with the inputs held as
 * untyped first and second objects. Branch 0 answers a PermissionRequest: true grants the
 * requested resources, and anything else, null included, denies. Any other branch finishes a
 * camera capture by handing the prepared photo Uri to the file chooser callback. Branch and
 * objects must match, or the casts throw ClassCastException.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class WebChromeResultAction implements Function1 {
    /**
     * first and second are the request and resource array for branch 0, and the photo Uri and
     * chooser callback for any other branch.
     */
    public WebChromeResultAction(int branch, Object first, Object second) {
        this.branch = branch;
        this.first = first;
        this.second = second;
    }

    public final int branch;
    public final Object first;
    public final Object second;

    @Override
    public final Object invoke(Object value) {
                switch (branch) {
                    case 0: {
                        final PermissionRequest request = (PermissionRequest) first;
                        final String[] resources = (String[]) second;
                        final Boolean granted = (Boolean) value;
                    
                        if (Intrinsics.areEqual(granted, Boolean.TRUE)) {
                            // Grants the whole resource array captured at construction, never a
                            // subset.
                            request.grant(resources);
                        } else {
                            request.deny();
                        }
                    
                        return Unit.INSTANCE;
                    }
                    default: {
                        final Uri cameraPhotoUri = (Uri) first;
                        final ValueCallback<Uri[]> pendingCallback = (ValueCallback<Uri[]>) second;
                        final ActivityResult result = (ActivityResult) value;
                    
                        // The callback is always completed. It gets the prepared photo Uri only
                        // when the result code equals RESULT_OK, and null for a null result or any other
                        // code.
                        pendingCallback.onReceiveValue(
                                result != null
                                        && result.getResultCode() == Activity.RESULT_OK
                                        ? new Uri[] { cameraPhotoUri }
                                        : null);
                    
                        return Unit.INSTANCE;
                    }
                }
            }
}
