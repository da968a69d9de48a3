/*
 * Tests the overlay page's message channel (router mode 1) against a started overlay service.
 * page() posts a message from the page origin, waits for the service executor to finish the work
 * queued before it, then idles the main looper so posted replies arrive. The tests cover asks and
 * their statuses, refused messages, window-control tells, queued calls into the page, and file
 * export through a chooser.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import host.ShadowWebViewCompat;

/** The Tamaigot overlay page's messages (WebMessageRouter mode 1), as the overlay service installs it. */
@RunWith(RobolectricTestRunner.class)
public class WebMessageRouterTest {
    private GalnerioTamaigotOverlayService service;

    @Before
    public void showOverlay() {
        // The ABI is set to arm64 so the service starts on a supported device.
        StartExample.emulateDevice("arm64-v8a");
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(GalnerioTamaigotOverlayService.class,
                new Intent(RuntimeEnvironment.getApplication(), GalnerioTamaigotOverlayService.class)).create().startCommand(0, 1).get();
        // The listener must be registered for posts to reach the router at all.
        assertTrue(ShadowWebViewCompat.isRegistered(service.webView, GalnerioTamaigotOverlayService.LISTENER_NAME));
    }

    /** The page posts a message; the replies it got once the service's queued work is done. */
    private List<Object> page(Object message) throws Exception {
        ShadowWebViewCompat.PageReplies replies = ShadowWebViewCompat.post(service.webView, GalnerioTamaigotOverlayService.LISTENER_NAME,
                GalnerioTamaigotOverlayService.PAGE_ORIGIN, message.toString());
        // Waiting on an empty task submitted after the message relies on the executor running
        // tasks in order. The main-looper idle then delivers replies posted back from that work.
        service.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.messages;
    }

    /**
     * Unlike the house test's helper, the body goes in raw, so null leaves out the field entirely.
     */
    private static JSONObject ask(long id, String method, String path, String body) throws Exception {
        return new JSONObject().put("kind", "ask").put("id", id).put("method", method).put("path", path).put("body", body);
    }

    @Test
    public void theOverlayPageAsksTheHouseAndGetsAnAnswer() throws Exception {
        JSONObject engine = new JSONObject((String) page(ask(8, "GET", "/engine", null)).get(0));
        assertEquals(8, engine.getLong("id"));
        assertEquals(200, engine.getInt("status"));
        assertTrue(engine.getString("body"), new JSONObject(engine.getString("body")).has("device_seed"));
        JSONObject ground = new JSONObject((String) page(ask(9, "GET", "/ground", null)).get(0));
        assertEquals(200, ground.getInt("status"));
    }

    @Test
    public void unknownDoorsMethodsAndSizesAreRefused() throws Exception {
        // Unknown path 404, known path with a wrong method 405, body the door cannot parse 422.
        assertEquals(404, new JSONObject((String) page(ask(1, "GET", "/nowhere", null)).get(0)).getInt("status"));
        assertEquals(405, new JSONObject((String) page(ask(2, "DELETE", "/memory", null)).get(0)).getInt("status"));
        assertEquals(405, new JSONObject((String) page(ask(3, "POST", "/database/x", null)).get(0)).getInt("status"));
        assertEquals(422, new JSONObject((String) page(ask(6, "PUT", "/memory", "not a creature")).get(0)).getInt("status"));
        // An unterminated JSON body reaches residence and fails there with 500.
        JSONObject missingData = new JSONObject((String) page(ask(4, "POST", "/residence", "{")).get(0));
        assertEquals(500, missingData.getInt("status"));
        // A message that is not JSON gets no reply at all.
        assertTrue(page("not json").isEmpty());
        // A post from another origin is not delivered, so the post helper returns null.
        assertNull(ShadowWebViewCompat.post(service.webView, GalnerioTamaigotOverlayService.LISTENER_NAME, "http://tauri.localhost",
                ask(5, "GET", "/ground", null).toString()));
    }

    @Test
    public void tellsDriveTheOverlayWindow() throws Exception {
        WindowManager.LayoutParams params = service.layoutParams;
        page(new JSONObject().put("kind", "tell").put("text", "game:open"));
        assertFalse(service.floating);
        // Opening the game makes the window full width (-1 is MATCH_PARENT) and focusable for
        // input.
        assertEquals(-1, params.width);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        page(new JSONObject().put("kind", "tell").put("text", "game:close"));
        assertTrue(service.floating);
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // A push needs exactly two numbers. Three values are ignored and leave drift
        // uninitialized.
        page(new JSONObject().put("kind", "tell").put("text", "push:1,2,3"));
        assertFalse(service.drift.initialized);
        page(new JSONObject().put("kind", "tell").put("text", "push:40,60"));
        assertTrue(service.drift.initialized);
        assertEquals(40.0, service.drift.currentX, 0.0);
        assertEquals(60.0, service.drift.targetY, 0.0);

        // The pending call holds a quote and a parenthesis, which must be escaped inside the
        // JavaScript string literal. It runs once residence reports ready and is then cleared.
        service.pendingCall = "feed\")";
        page(new JSONObject().put("kind", "tell").put("text", "residence:ready"));
        assertEquals("globalThis.tamaigot_call && globalThis.tamaigot_call(\"feed\\\")\")",
                shadowOf(service.webView).getLastEvaluatedJavascript());
        assertNull(service.pendingCall);
    }

    @Test
    public void anExportIsWrittenAndOfferedToOtherApps() throws Exception {
        page(new JSONObject().put("kind", "export").put("name", "creature.json").put("text", "{\"a\":1}"));
        // The export lands in the app's external Download/Galnerio Runtime folder.
        File file = new File(service.getExternalFilesDir(null), "Download/Galnerio Runtime/creature.json");
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galnerio.client.runtime.sovereign.fileprovider", stream.getAuthority());

        // A name that climbs out of the folder writes nothing and offers no chooser.
        page(new JSONObject().put("kind", "export").put("name", "../escape.json").put("text", "x"));
        assertFalse(new File(service.getExternalFilesDir(null), "Download/escape.json").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
