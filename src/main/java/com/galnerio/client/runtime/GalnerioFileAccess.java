/*
 * Works out which storage-access rung the app holds and lists the directories it may use, as JSON.
 * getStorageStatus chooses the rung. Above API 29 it needs both the policy's all_files permission
 * and the manage-storage declaration before it asks Environment.isExternalStorageManager. At API
 * 29 and below it needs both legacy read and write runtime permissions. getStorageRoots extends
 * that status with root entries, and platform calls that throw are treated as not granted or as an
 * absent directory.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalnerioFileAccess {
    /**
     * A null directory adds nothing. Otherwise an entry such as name downloads, its absolute path
     * and writable true is appended, with writable read from canWrite at call time.
     */
    public static void addRootEntry(JSONArray roots, String name, File directory) throws JSONException {
        if (directory == null) {
            return;
        }
        String path = directory.getAbsolutePath();
        if (path != null) {
            roots.put(new JSONObject().put("name", name).put("path", path).put(
                            "writable",
                            directory.canWrite()
                            ));
        }
    }

    public static JSONObject getStorageStatus(Context context) {
        GalnerioDistributionPolicy.Decision decision = GalnerioDistributionPolicy.resolveDecision(context);
        boolean allFilesEnabled = GalnerioDistributionPolicy.isPermitted(decision, "all_files")
                && GalnerioDistributionPolicy.hasManageStoragePermission(context);
        // API 30 and later enforce scoped storage, so broad access goes through the all-files
        // settings grant.
        if (Build.VERSION.SDK_INT > 29) {
            boolean granted = false;
            if (allFilesEnabled) {
                try {
                    granted = Environment.isExternalStorageManager();
                } catch (Throwable error) {
                    granted = false;
                }
            }
            // When policy blocks all files, request none also makes requestable false, so nothing
            // is offered for the user to request.
            if (!allFilesEnabled) {
                return buildRungStatus("scoped", false, "none");
            }
            // For example, policy allows but the manager check returns false, giving rung scoped,
            // granted false and request settings_all_files, so requestable is true.
            return buildRungStatus(
                    granted ? "all_files" : "scoped",
                    granted,
                    granted ? "none" : "settings_all_files"
                    );
        }

        // Both are needed: holding read only gives rung scoped and request runtime_permission.
        boolean granted = isPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE") && isPermissionGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE");

        return buildRungStatus(granted ? "legacy_storage" : "scoped", granted, granted ? "none" : "runtime_permission");
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        try {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable error) {
            return false;
        }
    }

    public static JSONObject getStorageRoots(Context context) throws JSONException {
        JSONObject status = getStorageStatus(context);
        boolean granted = status.optBoolean("granted", false);
        JSONArray roots = new JSONArray();

        // Shared, downloads and movies roots appear only when the rung is granted; a lookup that
        // throws just drops that entry.
        if (granted) {
            File shared;
            try {
                shared = Environment.getExternalStorageDirectory();
            } catch (Throwable error) {
                shared = null;
            }
            addRootEntry(roots, "shared", shared);
            File downloads;
            try {
                downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } catch (Throwable error) {
                downloads = null;
            }
            addRootEntry(roots, "downloads", downloads);
            File movies;
            try {
                movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            } catch (Throwable error) {
                movies = null;
            }
            addRootEntry(roots, "movies", movies);
        }

        // App-private roots are listed in every case; only the external one is wrapped, because it
        // may throw or be null.
        addRootEntry(roots, "app_files", context.getFilesDir());
        File appExternal;
        try {
            appExternal = context.getExternalFilesDir(null);
        } catch (Throwable error) {
            appExternal = null;
        }
        addRootEntry(roots, "app_external", appExternal);
        addRootEntry(roots, "app_cache", context.getCacheDir());

        // The roots array is written onto the status object itself, so the result carries rung,
        // granted, requestable, request and roots.
        JSONObject put = status.put("roots", roots);
        return put;
    }

    /**
     * requestable is derived from request, and anything other than none counts as requestable;
     * request must not be null.
     */
    public static JSONObject buildRungStatus(String rung, boolean granted, String request) {
        try {
            JSONObject put = new JSONObject().put("rung", rung).put("granted", granted).put("requestable", !request.equals("none")).put("request", request);
            return put;
        } catch (JSONException error) {
            // put() only fails on a null key or a non-finite number
            throw new IllegalStateException(error);
        }
    }
}
