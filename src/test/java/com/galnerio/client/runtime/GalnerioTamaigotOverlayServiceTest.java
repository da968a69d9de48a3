/*
 * Exercises the Tamaigot overlay service under Robolectric, both through the main screen's runtime
 * bridge and through messages the overlay page sends the service. The show/hide test follows a
 * command from the overlay permission check to the started service's foreground notice and window,
 * and back out through stop and destroy. The other tests send export, spatial and layout messages
 * through the TamaigotHouseTest helpers. They then wait with settle() for the service executor and
 * the main looper before reading saved files, started intents, layout params, or the last script
 * run in the overlay WebView.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.Manifest;
import android.net.Uri;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import host.ShadowWebViewCompat;
import host.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class GalnerioTamaigotOverlayServiceTest {
    /**
     * The counter is static and only grows, so message ids stay unique across every resolve in the
     * JVM; the first call sends "m1" with request id "rm1".
     */
    private static int messages;


    /** The page's resolve call on the runtime scope; the result object of the native reply. */
    static JSONObject resolve(MainActivity main, String command, JSONObject params) throws Exception {
        String id = "m" + (++messages);
        JSONObject envelope = new JSONObject().put("channel", "galnerio-native").put("kind", "resolve").put("message_id", id)
                .put("scope", "runtime").put("command", command).put("params", params).put("request_id", "r" + id);
        ShadowWebViewCompat.PageReplies replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge",
                "http://tauri.localhost", envelope.toString());
        // Each resolve must produce exactly one reply message.
        assertEquals(1, replies.messages.size());
        JSONObject reply = new JSONObject((String) replies.messages.get(0));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    @Test
    public void showHideAndStateRunTheOverlayService() throws Exception {
        MainActivity main = StartExample.mainScreen();
        Application app = RuntimeEnvironment.getApplication();

        // With overlay drawing denied, the reply is still ok: the denial sits in the result's
        // error field, and no service start is recorded.
        ShadowSettings.setCanDrawOverlays(false);
        JSONObject denied = resolve(main, "run:tamaigot/show", new JSONObject());
        assertEquals("TAMAIGOT_OVERLAY_PERMISSION_REQUIRED", denied.getString("error"));
        assertEquals(null, shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        JSONObject shown = resolve(main, "run:tamaigot/show", new JSONObject());
        assertEquals("ok", shown.getString("status"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GalnerioTamaigotOverlayService.class.getName(), started.getComponent().getClassName());
        // The service start is only recorded, so the test builds the service from that same intent
        // and drives create, then startCommand.
        ServiceController<GalnerioTamaigotOverlayService> controller =
                Robolectric.buildService(GalnerioTamaigotOverlayService.class, started).create().startCommand(0, 1);
        GalnerioTamaigotOverlayService service = controller.get();
        // Idling runs work the service posted to the main looper before the notice and window are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notice);
        assertEquals("tamaigot_overlay_channel", notice.getChannelId());
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        assertTrue(windows.getViews().contains(service.webView));
        assertEquals(GalnerioTamaigotOverlayService.PAGE_URL, shadowOf(service.webView).getLastLoadedUrl());
        assertTrue(resolve(main, "get:tamaigot/state", new JSONObject()).getJSONObject("details").getBoolean("visible"));

        JSONObject hidden = resolve(main, "run:tamaigot/hide", new JSONObject());
        assertFalse(hidden.getJSONObject("details").getBoolean("visible"));
        // Hide only requests a stop. The controller performs the destroy, and that is what removes
        // the overlay view from the window manager.
        assertEquals(GalnerioTamaigotOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(windows.getViews().contains(service.webView));
        assertFalse(resolve(main, "get:tamaigot/state", new JSONObject()).getJSONObject("details").getBoolean("visible"));
    }

    /** Lets the overlay's executor finish what the page asked, then runs the main looper. */
    static void settle(GalnerioTamaigotOverlayService service) throws Exception {
        // Blocking on an empty submitted task waits until the executor reaches it, so page work
        // queued ahead of it is expected to be done.
        service.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tell(GalnerioTamaigotOverlayService service, String text) throws Exception {
        TamaigotHouseTest.page(service, new JSONObject().put("kind", "tell").put("text", text), 0);
    }

    @Test
    public void anExportIsSavedAndOfferedThroughTheShareSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GalnerioTamaigotOverlayService service = TamaigotHouseTest.overlay();
        String text = "{\"identity\":\"pip\"}";
        TamaigotHouseTest.page(service, new JSONObject().put("kind", "export").put("name", "pip 1.json").put("text", text), 0);
        settle(service);
        // The export lands under the app's external files directory in Download/Galnerio Runtime,
        // keeping the page's name, space included.
        File saved = new File(service.getExternalFilesDir(null), "Download/Galnerio Runtime/pip 1.json");
        assertEquals(text, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Levar o Tamaigot", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser is started from a service context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The shared Uri comes from the package's ".fileprovider" authority, so receivers get a
        // content Uri rather than a file path.
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/pip 1.json"));

        // These four exports are all refused: a parent-directory escape, a hidden name, a
        // non-.json name, and empty text under a valid name. No chooser starts and the folder
        // keeps only the first file.
        for (String name : new String[]{"../pip.json", ".pip.json", "pip.txt", "pip.json"}) {
            TamaigotHouseTest.page(service, new JSONObject().put("kind", "export").put("name", name)
                    .put("text", name.equals("pip.json") ? "" : text), 0);
        }
        settle(service);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(1, saved.getParentFile().list().length);
    }

    @Test
    public void theSpatialContextCarriesStableIdsAndTheLastFix() throws Exception {
        GalnerioTamaigotOverlayService service = TamaigotHouseTest.overlay();
        tell(service, "spatial");
        JSONObject first = spatial(service);
        assertEquals("galnerio.spatial.v1", first.getString("schema"));
        assertEquals("built-in", first.getString("screen_id"));
        // t_id is "t_" plus the sha256 hex of device_id + ":built-in", so the same device and
        // screen always give the same id.
        assertEquals("t_" + GalnerioSpatial.sha256Hex(first.getString("device_id") + ":built-in"), first.getString("t_id"));
        assertEquals("pending", first.getJSONObject("anchor").getString("status"));
        assertEquals(2, first.getJSONObject("scene").getInt("width"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = service.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(38.7);
        fix.setLongitude(-9.1);
        fix.setAccuracy(25f);
        fix.setTime(1000L);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        // This GPS fix is more accurate but older. The anchor still reports the network fix with
        // accuracy 25, so the later fix wins over the more accurate one.
        Location older = new Location(LocationManager.GPS_PROVIDER);
        older.setTime(500L);
        older.setAccuracy(5f);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(older);
        // The page leaving a game lays the window out again, and the context follows.
        tell(service, "game:close");
        JSONObject second = spatial(service);
        assertEquals(first.getString("device_id"), second.getString("device_id"));
        JSONObject anchor = second.getJSONObject("anchor");
        assertEquals("measured", anchor.getString("status"));
        assertEquals(38.7, anchor.getDouble("latitude"), 1e-9);
        assertEquals(25.0, anchor.getDouble("accuracy_m"), 1e-9);
        assertEquals("android:network", anchor.getString("origin"));
        // No altitude was set on the fix, so the anchor omits altitude_m instead of reporting a
        // value.
        assertFalse(anchor.has("altitude_m"));
    }

    private static JSONObject spatial(GalnerioTamaigotOverlayService service) throws Exception {
        String script = shadowOf(service.webView).getLastEvaluatedJavascript();
        String prefix = "globalThis.tamaigot_spatial && globalThis.tamaigot_spatial(";
        assertTrue(script, script.startsWith(prefix));
        // Removing the prefix and the closing ")" leaves the JSON argument that was passed to the
        // page function.
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    @Test
    public void thePageTellsLayTheWindowOutAndHandOverThePendingCall() throws Exception {
        AndroidKeyStoreProvider.install();
        ShadowSettings.setCanDrawOverlays(true);
        // The call text holds a quote and a parenthesis, so the later script shows whether it is
        // escaped as a string literal.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalnerioTamaigotOverlayService.class).putExtra("call", "feed\")");
        ServiceController<GalnerioTamaigotOverlayService> controller =
                Robolectric.buildService(GalnerioTamaigotOverlayService.class, intent).create().startCommand(0, 1);
        GalnerioTamaigotOverlayService service = controller.get();
        WindowManager.LayoutParams params = service.layoutParams;
        // The starting width is the floor that invalid body sizes must not push the window below.
        int floor = params.width;

        tell(service, "body:600.9");
        // The fraction is dropped before scaling: 600 × 1.12 = 672, and 672 × 1.3 = 873.6, which
        // rounds to a width of 874. With 601 the width would be 875.
        assertEquals(Math.round(Math.round(600 * 1.12) * 1.3), params.width);
        assertEquals(params.width, params.height);
        // Negative and infinite sizes are ignored, so the width stays above the starting floor.
        tell(service, "body:-5");
        tell(service, "body:Infinity");
        assertTrue(params.width > floor);

        // The first push places the drift at its target at once, with currentX at 1.0.
        tell(service, "push:1,0");
        assertTrue(service.drift.initialized);
        assertEquals(1.0, service.drift.currentX, 0.0);
        // The creature drifts toward the page's newest push, and the window follows it.
        tell(service, "push:-1,0");
        // Two seconds of looper time move x only part of the way toward -1, so it ends between 0.5
        // and 0.9 instead of jumping to the target.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        double x = service.drift.currentX;
        assertTrue(String.valueOf(x), x < 0.9 && x > 0.5);
        android.util.DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        // The window's x equals bodyBox's offset for the current drift and screen size, so the
        // window tracks the creature.
        assertEquals(service.bodyBox.computeOffsets(service.drift, metrics.widthPixels, metrics.heightPixels)[0], params.x);
        // A push with a third value leaves targetX at -1.0, so it does not replace the last
        // target.
        tell(service, "push:0,0,1");
        assertEquals(-1.0, service.drift.targetX, 0.0);

        tell(service, "game:open");
        // An open game makes the window fill the screen and clears FLAG_NOT_FOCUSABLE, and body
        // sizes are ignored until the game closes.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        tell(service, "body:100");
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        tell(service, "game:close");
        // Closing the game restores a sized window that no longer takes focus.
        assertTrue(params.width > 0);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        tell(service, "residence:ready");
        // The pending call is handed to the page as a JSON string literal with the quote escaped,
        // and pendingCall is then cleared so it is delivered only once.
        assertEquals("globalThis.tamaigot_call && globalThis.tamaigot_call(\"feed\\\")\")",
                shadowOf(service.webView).getLastEvaluatedJavascript());
        assertEquals(null, service.pendingCall);

        tell(service, "closed");
        // A "closed" message makes the service stop itself and sets
        // GalnerioTamaigotRegistry.enabled to false.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(GalnerioTamaigotRegistry.enabled);
    }
}
