/*
 * Builds a JSON spatial-context object for a view. It combines a device id and a
 * per-external-display screen id, both random UUIDs kept in private SharedPreferences, with the
 * view's on-screen viewport and a location anchor. Both ids are created lazily under the instance
 * lock and written with commit(), so a failed write throws instead of returning an id. The t_id
 * hashes the two ids together, so it stays the same while both stored values do. Any throwable,
 * checked or not, leaves unwrapped through rethrow.
 */
package com.galnerio.client.runtime;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.view.Display;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Builds the spatial context payload from persisted device and screen identities. */
public final class GalnerioSpatial {
    /**
     * Shared instance whose monitor serialises the read-then-create steps for the stored ids
     * across callers using it.
     */
    public static final GalnerioSpatial instance = new GalnerioSpatial();

    @NonNull
    public final JSONObject buildSpatialObject(@NonNull Context context, @NonNull View view) {
        try {
            SharedPreferences store = context.getSharedPreferences("galnerio.spatial", Context.MODE_PRIVATE);
            String deviceId;
            String screenId;
            // Holding the lock makes get, check and put one step, so two concurrent first calls
            // cannot each generate and store a different device id.
            synchronized (this) {
                deviceId = store.getString("device_id", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    // commit() writes synchronously and returns false on failure; throwing stops
                    // an id that was never persisted from reaching the payload.
                    if (!store.edit().putString("device_id", deviceId).commit()) throw new IllegalStateException("SPATIAL_IDENTITY_NOT_DURABLE");
                }
            }
            Display display = view.getDisplay();
            // A detached view (null display) or display id 0 gets the fixed "built-in" id, and no
            // preference entry is created for it.
            if (display == null || display.getDisplayId() == 0) {
                screenId = "built-in";
            } else {
                String product;
                // getDeviceProductInfo exists only from API 31; earlier, or when it returns null,
                // the display name identifies the screen.
                if (Build.VERSION.SDK_INT >= 31 && display.getDeviceProductInfo() != null) product = display.getDeviceProductInfo().toString();
                else product = display.getName();
                // The key hashes product and display id, so "HDMI" on id 2 hashes "HDMI:2" and
                // each distinct pair gets its own stored UUID under a fixed-length key.
                String screenKey = "screen:" + sha256Hex(product + ":" + display.getDisplayId());
                synchronized (this) {
                    screenId = store.getString(screenKey, null);
                    if (screenId == null) {
                        screenId = UUID.randomUUID().toString();
                        if (!store.edit().putString(screenKey, screenId).commit()) throw new IllegalStateException("SPATIAL_IDENTITY_NOT_DURABLE");
                    }
                }
            }
            int[] origin = new int[2];
            view.getLocationOnScreen(origin);
            // Width and height are clamped to at least 1, so a 0x0 view that is not laid out still
            // reports 1x1; scale is the display density.
            JSONObject viewport = new JSONObject()
                .put("width", Math.max(1, view.getWidth())).put("height", Math.max(1, view.getHeight()))
                .put("origin_x", origin[0]).put("origin_y", origin[1])
                .put("scale", (double) context.getResources().getDisplayMetrics().density).put("orientation", 0);
            JSONObject anchor = new JSONObject().put("status", "pending");
            // Either coarse or fine permission enables the lookup; without both, the anchor stays
            // pending.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager manager = context.getSystemService(LocationManager.class);
                // Most recent last-known fix across enabled providers; any failure leaves the anchor pending.
                Location location;
                try {
                    List<Location> candidates = new ArrayList<>();
                    for (String provider : manager.getProviders(true)) {
                        Location candidate = manager.getLastKnownLocation(provider);
                        if (candidate != null) candidates.add(candidate);
                    }
                    Location latest = null;
                    for (Location candidate : candidates) {
                        // The strict comparison keeps the earlier provider's fix when two fixes
                        // have equal times.
                        if (latest == null || latest.getTime() < candidate.getTime()) latest = candidate;
                    }
                    location = latest;
                } catch (Throwable failure) {
                    location = null;
                }
                // A fix that reports no accuracy is treated like no fix, leaving the anchor
                // pending.
                if (location != null && location.hasAccuracy()) {
                    anchor = new JSONObject().put("status", "measured")
                        .put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                        .put("accuracy_m", (double) location.getAccuracy()).put("origin", "android:" + location.getProvider())
                        .put("measured_at", location.getTime());
                    if (location.hasAltitude()) anchor.put("altitude_m", location.getAltitude());
                }
            }
            // The t_id is "t_" plus the SHA-256 of "deviceId:screenId".
            return new JSONObject().put("schema", "galnerio.spatial.v1").put("t_id", "t_" + sha256Hex(deviceId + ":" + screenId))
                .put("device_id", deviceId).put("screen_id", screenId).put("anchor", anchor)
                .put("scene", new JSONObject().put("width", 2).put("height", 2)).put("viewport", viewport);
        } catch (Throwable thrown) {
            // The generic throws clause lets checked exceptions from sha256Hex or JSONObject pass
            // through without a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * Hashes the UTF-8 bytes of value. For a byte, "%02x" adds 256 when negative, so -1 gives "ff"
     * and 10 gives "0a", for 64 lower-case hex characters in all.
     */
    @NonNull
    public static String sha256Hex(@NonNull String value) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** Rethrows checked exceptions without wrapping them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
