/*
 * Drives the djow overlay service directly through onStartCommand, using intents shaped like the
 * ones djow sends, and reads the results from three places: Robolectric's window manager views,
 * the foreground notification, and the last event JSON kept by GalnerioDjowRegistry.INSTANCE. Show
 * adds one full-width overlay window and stays sticky in the foreground; hide and a failed command
 * take it down and stop the service. Toggle and theme commands either change the shared registry
 * flags visible and theme or report an error code. The registry is static, so it is reset before
 * each test and a new service is built.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The djow overlay window (J3), driven by the intents djow sends its service. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioDjowOverlayServiceTest {
    /**
     * Both are rebuilt in create() before every test.
     */
    private Application app;
    private GalnerioDjowOverlayService service;

    @Before
    public void create() {
        app = RuntimeEnvironment.getApplication();
        // The registry's visible, theme and last-event state outlives a service instance, so it is
        // cleared first.
        GalnerioDjowRegistry.INSTANCE.resetState();
        // Overlay permission is granted by default; a test revokes it where it needs the failure
        // path.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(GalnerioDjowOverlayService.class).create().get();
    }

    /**
     * Passes the registry's current theme by default, so only commands that set the extra on
     * purpose change it; started_at and params are fixed filler values.
     */
    static Intent command(String action, String command, String requestId) {
        return new Intent(RuntimeEnvironment.getApplication(), GalnerioDjowOverlayService.class).setAction(action)
                .putExtra("command", command).putExtra("request_id", requestId).putExtra("started_at", 1L)
                .putExtra("theme", GalnerioDjowRegistry.theme).putExtra("params", "{}");
    }

    /**
     * The overlay is added through the service's own WindowManager, so its views are read from
     * that shadow.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
    }

    private static JSONObject lastEvent() throws Exception {
        // The registry keeps the last event as a JSON string.
        return new JSONObject(GalnerioDjowRegistry.INSTANCE.getLastEvent());
    }

    @Test
    public void showPutsTheOverlayUpInTheForegroundAndHideTakesItDown() throws Exception {
        // A successful show returns START_STICKY and runs in the foreground under notification id
        // 9972.
        int sticky = service.onStartCommand(command("com.galnerio.client.DJOW_SHOW", "run:djow/show", "s1").putExtra("theme", "water"), 0, 1);
        assertEquals(Service.START_STICKY, sticky);
        assertEquals(9972, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("djow_overlay_channel", notification.getChannelId());
        assertEquals("Djow ativo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, windows().size());
        assertSame(service.overlayView, windows().get(0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        // 300 dp of height, converted with the display density; at density 1.0 this is 300 px.
        assertEquals((int) (300 * app.getResources().getDisplayMetrics().density), params.height);
        // Not focusable, so the app underneath keeps keyboard and input focus.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertTrue(GalnerioDjowRegistry.visible);
        assertEquals("water", GalnerioDjowRegistry.theme);
        // Status, event and request id are joined into one string so one assertion covers all
        // three.
        assertEquals("ok shown s1", lastEvent().getString("status") + " " + lastEvent().getString("event") + " " + lastEvent().getString("request_id"));
        assertTrue(lastEvent().getJSONObject("snapshot").getBoolean("visible"));

        // a second show reuses the window
        service.onStartCommand(command("com.galnerio.client.DJOW_SHOW", "run:djow/show", "s2"), 0, 2);
        // A second show must not add a second view.
        assertEquals(1, windows().size());

        // Hide returns START_NOT_STICKY, removes the view and stops the service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(command("com.galnerio.client.DJOW_HIDE", "run:djow/hide", "h1"), 0, 3));
        assertTrue(windows().isEmpty());
        assertFalse(GalnerioDjowRegistry.visible);
        assertEquals("hidden", lastEvent().getString("event"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void overlayCommandsReportPermissionFailuresAndUpdates() throws Exception {
        // no draw-over-apps permission: nothing is shown, the page is told where to grant it
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission toggle adds no window, reports the missing capability, and the
        // service stops itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(command("com.galnerio.client.DJOW_TOGGLE", "run:djow/toggle", "t1"), 0, 1));
        assertTrue(windows().isEmpty());
        assertEquals("overlay_permission_required", lastEvent().getString("event"));
        assertEquals("OVERLAY_PERMISSION_REQUIRED", lastEvent().getString("error"));
        assertEquals("permission_required", lastEvent().getJSONObject("capability").getString("state"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // toggle shows a hidden overlay and hides a shown one
        ShadowSettings.setCanDrawOverlays(true);
        service.onStartCommand(command("com.galnerio.client.DJOW_TOGGLE", "run:djow/toggle", "t2"), 0, 2);
        assertEquals("shown", lastEvent().getString("event"));
        // The second toggle hides what the first one showed.
        service.onStartCommand(command("com.galnerio.client.DJOW_TOGGLE", "run:djow/toggle", "t3"), 0, 3);
        assertEquals("hidden", lastEvent().getString("event"));
        assertTrue(windows().isEmpty());

        // an update redraws; a bad theme fails with its own code; an intent without its request id is not reported
        service.onStartCommand(command("com.galnerio.client.DJOW_THEME", "run:djow/theme", "u1").putExtra("theme", "earth"), 0, 4);
        // A valid theme is applied and reported as updated.
        assertEquals("updated earth", lastEvent().getString("event") + " " + GalnerioDjowRegistry.theme);
        service.onStartCommand(command("com.galnerio.client.DJOW_THEME", "run:djow/theme", "u2").putExtra("theme", "neon"), 0, 5);
        // An unknown theme fails with its own error code.
        assertEquals("overlay_failed DJOW_THEME_INVALID", lastEvent().getString("event") + " " + lastEvent().getString("error"));
        Intent noId = command("com.galnerio.client.DJOW_SHOW", "run:djow/show", "x");
        noId.removeExtra("request_id");
        // The show without a request id still shows the overlay, but produces no event, so the
        // last event still belongs to u2.
        service.onStartCommand(noId, 0, 7);
        assertEquals("u2", lastEvent().getString("request_id"));
        assertTrue(GalnerioDjowRegistry.visible);

        // onDestroy clears the visible flag and the service's view reference.
        service.onDestroy();
        assertFalse(GalnerioDjowRegistry.visible);
        assertNull(service.overlayView);
    }
}
