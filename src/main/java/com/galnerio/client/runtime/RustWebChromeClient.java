/*
 * Answers the page's browser-side requests for one activity by turning them into Android dialogs,
 * runtime permission requests and activity launches. Each handler builds the request and hands
 * completion to a listener or result action holding the page's JsResult, PermissionRequest or
 * callback, so the page gets its answer only once the user or the system has replied. All launches
 * and permission requests go through the shared WryActivity.
 */
package com.galnerio.client.runtime;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * The WebChromeClient the native core installs on each RustWebView (JNI constructor). It answers
 * the page's JS dialogs, its media and location permission requests, and its file choosers,
 * through the activity's launchers.
 */
public final class RustWebChromeClient extends WebChromeClient {
    /**
     * Context for every dialog and the owner of the permission and activity-result launchers used
     * below.
     */
    public final WryActivity activity;

    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(this.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(result, 0))
                .setOnCancelListener(new DialogCancelListener(result, 0))
                .show();
        // Returning true tells the web view this client owns the JsResult, so the page's script
        // waits until the result is confirmed or cancelled.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // OK, Cancel and a dismissed dialog each get their own listener over the same result, so
        // every way out of the dialog is wired to it.
        new AlertDialog.Builder(this.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new DialogClickListener(result, 2))
                .setOnCancelListener(new DialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts with the page's default value; PromptConfirmListener is given the field
        // itself, so the text is read when OK is pressed, not now.
        EditText input = new EditText(this.activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(this.activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new DialogClickListener(result, 3))
                .setOnCancelListener(new DialogCancelListener(result, 2))
                .show();
        return true;
    }

    /**
     * Camera and microphone capture need the matching Android permission; the request is granted
     * whole when every one of them is held, and denied otherwise.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Resources other than video or audio capture map to no permission; for example video
        // capture plus a protected media id asks only for CAMERA.
        String[] resources = request.getResources();
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.CAMERA");
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.RECORD_AUDIO");
            }
        }
        // The full resources array travels with the action, not just the mapped permissions; an
        // empty permission list is still handed on.
        this.activity.requestPermissions(permissions.toArray(new String[0]), new WebChromeResultAction(0, request, resources));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Fine and coarse location are asked together; the origin, callback and this client all go
        // to the action.
        this.activity.requestPermissions(
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                new GeolocationPermissionAction(callback, origin, this));
    }

    /**
     * A capture request for images takes a photo when the camera permission is held; any other
     * request opens the system chooser, with several picks in MODE_OPEN_MULTIPLE.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        WryActivity activity = this.activity;
        // Without the camera permission a capture request falls through to the ordinary chooser
        // below instead of failing.
        if (fileChooserParams.isCaptureEnabled() && acceptsImages(fileChooserParams.getAcceptTypes())
                && activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            // mkdirs does nothing when the camera folder already exists in the cache directory.
            File photoDir = new File(activity.getCacheDir(), "camera");
            photoDir.mkdirs();
            // The current time in milliseconds keeps the names of successive captures apart.
            File photo = new File(photoDir, "capture_" + System.currentTimeMillis() + ".jpg");
            // The authority must match a FileProvider declared for this package that covers the
            // cache folder, or getUriForFile throws.
            Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The photo URI goes with the callback so the result action can pass the taken picture
            // back to the page.
            activity.launchActivityForResult(capture, new WebChromeResultAction(1, photoUri, filePathCallback));
            // Returning true commits this client to answering filePathCallback later, through the
            // result action.
            return true;
        }
        Intent chooser = fileChooserParams.createIntent();
        // EXTRA_ALLOW_MULTIPLE lets the picker return several files; the two branches differ only
        // in that extra and in the kind given to the result action.
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.launchActivityForResult(chooser, new FileChooserResultAction(filePathCallback, 0));
        } else {
            activity.launchActivityForResult(chooser, new FileChooserResultAction(filePathCallback, 1));
        }
        return true;
    }

    /** An empty accept type accepts anything, images included. */
    private static boolean acceptsImages(String[] acceptTypes) {
        // No accept types means the page set no limit, so images count as accepted.
        if (acceptTypes == null || acceptTypes.length == 0) {
            return true;
        }
        for (String type : acceptTypes) {
            // One matching entry is enough: image/png or an empty entry accepts, while a list
            // holding only application/pdf ends in false.
            if (type == null || type.isEmpty() || type.startsWith("image/")) {
                return true;
            }
        }
        return false;
    }
}
