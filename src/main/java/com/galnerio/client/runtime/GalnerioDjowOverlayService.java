/*
 * Runs a foreground service that adds a translucent overlay window anchored at the bottom centre
 * of the screen and reports the outcome of each command intent as a JSON event envelope.
 * onStartCommand maps the intent action to showOverlay, hideOverlay or a theme refresh, and any
 * action it does not recognise, or a missing one, means show. Both paths keep the shared
 * GalnerioDjowRegistry.visible flag in step, and that flag also decides whether the system may
 * restart the service. The distribution policy is checked before any action. Thrown errors become
 * sanitized codes that are reported both as native failures and as error or permission_required
 * events, after which the service stops itself.
 */
package com.galnerio.client.runtime;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.galnerio.client.R;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Foreground service that shows the Djow overlay window and reports each command's outcome as an
 * event. Overlay visibility is mirrored in GalnerioDjowRegistry.visible.
 */
public final class GalnerioDjowOverlayService extends Service {
    /**
     * Set in onCreate; showOverlay and hideOverlay both use it, so it must exist before any
     * command runs.
     */
    public WindowManager windowManager;
    /**
     * Null means no window is attached; it is non-null only between addView in showOverlay and
     * removeView in hideOverlay.
     */
    public DjowOverlayView overlayView;

    @Override public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Notification channels exist only from API 26 on; this id must match the one given to the
        // NotificationCompat builder in showOverlay.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    "djow_overlay_channel",
                    "Djow overlay",
                    NotificationManager.IMPORTANCE_LOW);
            Object service = getSystemService(NotificationManager.class);
            ((NotificationManager) service).createNotificationChannel(channel);
        }
    }

    @Override public int onStartCommand(Intent intent, int startFlags, int startId) {
        // A sticky restart delivers a null intent, so it falls through to the show action;
        // reportEvent then logs DJOW_INTENT_REQUIRED instead of sending an event.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            action = "com.galnerio.client.DJOW_SHOW";
        }
        // Checked before the switch so that a disabled feature never touches the window and still
        // gets an error event.
        if (!GalnerioDistributionPolicy.isAllowed(this, "screen_overlay")) {
            reportEvent(intent, "error", "overlay_failed", "DJOW_OVERLAY_DISABLED_BY_POLICY");
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            switch (action) {
                case "com.galnerio.client.DJOW_HIDE" -> {
                    hideOverlay(true);
                    reportEvent(intent, "ok", "hidden", null);
                }
                // These three actions share one path, and only the theme extra is applied. If no
                // overlay exists, the service stops instead of staying idle, but it still reports
                // updated.
                case "com.galnerio.client.DJOW_CONTEXT",
                        "com.galnerio.client.DJOW_ACTIONS",
                        "com.galnerio.client.DJOW_THEME" -> {
                    String theme = intent != null ? intent.getStringExtra("theme") : null;
                    if (theme != null) {
                        GalnerioDjowRegistry.theme = GalnerioDjowRegistry.normalizeTheme(theme);
                    }
                    if (overlayView != null) {
                        overlayView.invalidate();
                    }
                    if (overlayView == null) {
                        stopSelf();
                    }
                    reportEvent(intent, "ok", "updated", null);
                }
                case "com.galnerio.client.DJOW_TOGGLE" -> {
                    // Decides from the registry flag rather than from overlayView, so the flag
                    // must stay accurate.
                    if (GalnerioDjowRegistry.visible) {
                        hideOverlay(true);
                        reportEvent(intent, "ok", "hidden", null);
                    } else {
                        showOverlay();
                        reportEvent(intent, "ok", "shown", null);
                    }
                }
                default -> {
                    String theme = intent != null ? intent.getStringExtra("theme") : null;
                    if (theme != null) {
                        GalnerioDjowRegistry.theme = GalnerioDjowRegistry.normalizeTheme(theme);
                    }
                    showOverlay();
                    reportEvent(intent, "ok", "shown", null);
                }
            }
            // The service is sticky only while the overlay is up, so the system recreates it after
            // a kill only when it should be showing.
            return GalnerioDjowRegistry.visible ? START_STICKY : START_NOT_STICKY;
        } catch (Exception error) {
            // The exception message becomes the code, for example OVERLAY_PERMISSION_REQUIRED from
            // showOverlay's SecurityException, with DJOW_OVERLAY_FAILED passed as the fallback.
            String code = GalnerioAndroidDjowKt.sanitizeCode(error.getMessage(), "DJOW_OVERLAY_FAILED");
            GalnerioAndroidDjowKt.reportNativeFailure("djow.overlay:" + action, code);
            // This code gets its own status so that reportEvent attaches the permission and
            // settings-action payload.
            if (code.equals("OVERLAY_PERMISSION_REQUIRED")) {
                reportEvent(intent, "permission_required", "overlay_permission_required", code);
            } else {
                reportEvent(intent, "error", "overlay_failed", code);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override public void onDestroy() {
        try {
            // Passes false because the service is already being destroyed, so only the window
            // needs removing.
            hideOverlay(false);
        } catch (Exception error) {
            GalnerioAndroidDjowKt.reportNativeFailure(
                    "djow.overlay.destroy",
                    GalnerioAndroidDjowKt.sanitizeCode(error.getMessage(), "DJOW_OVERLAY_DESTROY_FAILED"));
        } finally {
            // Runs in finally so the shared flag is cleared even if removeView throws.
            overlayView = null;
            GalnerioDjowRegistry.visible = false;
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // The service is started only, so binding is refused.
        return null;
    }

    /**
     * Order matters: policy, then overlay permission, then startForeground, then the window. A
     * repeated call reuses the existing view, re-expands it and refreshes the notification.
     */
    public final void showOverlay() {
        if (!GalnerioDistributionPolicy.isAllowed(this, "screen_overlay")) {
            throw new SecurityException("DJOW_OVERLAY_DISABLED_BY_POLICY");
        }
        if (!GalnerioDistributionPolicy.isAllowed(this, "screen_overlay") || !Settings.canDrawOverlays(this)) {
            throw new SecurityException("OVERLAY_PERMISSION_REQUIRED");
        }

        // Request code 9972 matches the notification id; recent Android versions require the
        // immutability flag on PendingIntents.
        PendingIntent openApp = PendingIntent.getActivity(
                this,
                9972,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "djow_overlay_channel");
        // Small notification icon resource
        builder.setSmallIcon(R.drawable.ic_notification);

        builder.setContentTitle("Djow ativo");
        builder.setContentText("Context menu Nuvelo pronto no bottom-center.");
        builder.setOngoing(true);
        builder.setContentIntent(openApp);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();

        // Promotes the service with notification id 9972; calling it again replaces the same
        // notification.
        startForeground(9972, notification);

        if (overlayView == null) {
            DjowOverlayView view = new DjowOverlayView(this);
            overlayView = view;
            // TYPE_APPLICATION_OVERLAY is required from API 26 on; older releases use TYPE_PHONE.
            int overlayType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // The window is full width and 300dp tall, so at density 2.0 the height is 600 px.
            // Not-focusable and not-touch-modal let key input and touches outside the window reach
            // the apps behind it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            (int) (300 * getResources().getDisplayMetrics().density),
                            overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                            );
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // With BOTTOM gravity, y lifts the window off the bottom edge: 8dp at density 3.0 is
            // 24 px.
            params.y = (int) (8 * getResources().getDisplayMetrics().density);
            windowManager.addView(view, params);
        }
        GalnerioDjowRegistry.visible = true;

        if (overlayView != null) {
            overlayView.expanded = true;
            overlayView.invalidate();
        }
    }

    /**
     * With no view attached, this only clears the flag. Passing true also removes the ongoing
     * notification and ends the service.
     */
    public final void hideOverlay(boolean stopService) {
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        GalnerioDjowRegistry.visible = false;
        if (stopService) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Sends an event only when the intent carries a non-blank request_id and command; otherwise it
     * logs a native failure and returns.
     */
    public final void reportEvent(Intent intent, String status, String reason, String error) {
        if (intent == null) {
            GalnerioAndroidDjowKt.reportNativeFailure("djow.overlay.event_context", "DJOW_INTENT_REQUIRED");
            return;
        }

        String requestId = intent.getStringExtra("request_id");
        if (requestId == null || StringsKt.isBlank(requestId)) {
            GalnerioAndroidDjowKt.reportNativeFailure("djow.overlay.event_context", "DJOW_REQUEST_ID_REQUIRED");
            return;
        }
        String command = intent.getStringExtra("command");
        if (command == null || StringsKt.isBlank(command)) {
            GalnerioAndroidDjowKt.reportNativeFailure("djow.overlay.event_context", "DJOW_COMMAND_REQUIRED");
            return;
        }

        // Only the permission case names SYSTEM_ALERT_WINDOW and the settings screen the user must
        // open; every other event gets an empty payload.
        JSONObject payload = reason.equals("overlay_permission_required")
                ? new JSONObject(MapsKt.mapOf(
                        new Pair<>("permission", Manifest.permission.SYSTEM_ALERT_WINDOW),
                        new Pair<>("settings_action", Settings.ACTION_MANAGE_OVERLAY_PERMISSION)))
                : new JSONObject();

        // The capability entry is marked permission_required only for that status, and null is
        // passed otherwise.
        JSONObject capabilities = GalnerioDjowRegistry.buildCapabilityEntry(this, "djow_overlay", status.equals("permission_required") ? "permission_required" : null);

        JSONObject envelope = GalnerioAndroidDjowKt.buildEnvelopeWithDefaults(
                this,
                status,
                reason,
                command,
                requestId,
                0L,
                payload,
                capabilities,
                error,
                32); // default-argument mask: the long parameter takes its default
        GalnerioDjowRegistry.dispatchEvent(this, envelope);
    }

    public static final class Companion {}
}
