/*
 * Answers a WebView geolocation prompt for one origin once a permission request reports back a
 * Boolean. True allows location. Otherwise, on API 31 and later, the origin is still allowed when
 * the activity already holds ACCESS_COARSE_LOCATION, so an approximate-only grant still gives the
 * page location. The last argument, false, means the decision is not retained.
 */
package com.galnerio.client.runtime;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.GeolocationPermissions;

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class GeolocationPermissionAction implements Function1 {
    public GeolocationPermissionAction(GeolocationPermissions.Callback callback, String origin, RustWebChromeClient client) {
        this.callback = callback;
        this.origin = origin;
        this.client = client;
    }

    public final GeolocationPermissions.Callback callback;
    public final String origin;
    public final RustWebChromeClient client;

    @Override
    public final Object invoke(Object value) {
                Boolean granted = (Boolean) value;
                // A null Boolean counts as not granted.
                var allowed = Intrinsics.areEqual(granted, Boolean.TRUE);
                GeolocationPermissions.Callback callback = this.callback;
                String origin = this.origin;
    
                if (allowed) {
                    callback.invoke(origin, allowed, false);
                } else {
                    var innocuousLocationPermission = "android.permission.ACCESS_COARSE_LOCATION";
    
                    // Below API 31 the coarse check is skipped and the request is refused.
                    if (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this.client.activity, innocuousLocationPermission) != PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, false, false);
                    } else {
                        callback.invoke(origin, true, false);
                    }
                }
    
                return Unit.INSTANCE;
            }
}
