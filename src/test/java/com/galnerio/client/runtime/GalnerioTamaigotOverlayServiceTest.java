package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
public class GalnerioTamaigotOverlayServiceTest {
    private static int messages;

    static MainActivity mainScreen() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        List<Activity> screens = StartExample.launch();
        return (MainActivity) screens.get(screens.size() - 1);
    }

    /** The page's resolve call on the runtime scope; the result object of the native reply. */
    static JSONObject resolve(MainActivity main, String command, JSONObject params) throws Exception {
        String id = "m" + (++messages);
        JSONObject envelope = new JSONObject().put("channel", "galnerio-native").put("kind", "resolve").put("message_id", id)
                .put("scope", "runtime").put("command", command).put("params", params).put("request_id", "r" + id);
        ShadowWebViewCompat.PageReplies replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge",
                "http://tauri.localhost", envelope.toString());
        assertEquals(1, replies.messages.size());
        JSONObject reply = new JSONObject((String) replies.messages.get(0));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    @Test
    public void showHideAndStateRunTheOverlayService() throws Exception {
        MainActivity main = mainScreen();
        Application app = RuntimeEnvironment.getApplication();

        ShadowSettings.setCanDrawOverlays(false);
        JSONObject denied = resolve(main, "run:tamaigot/show", new JSONObject());
        assertEquals("TAMAIGOT_OVERLAY_PERMISSION_REQUIRED", denied.getString("error"));
        assertEquals(null, shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        JSONObject shown = resolve(main, "run:tamaigot/show", new JSONObject());
        assertEquals("ok", shown.getString("status"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GalnerioTamaigotOverlayService.class.getName(), started.getComponent().getClassName());
        ServiceController<GalnerioTamaigotOverlayService> controller =
                Robolectric.buildService(GalnerioTamaigotOverlayService.class, started).create().startCommand(0, 1);
        GalnerioTamaigotOverlayService service = controller.get();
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
        assertEquals(GalnerioTamaigotOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(windows.getViews().contains(service.webView));
        assertFalse(resolve(main, "get:tamaigot/state", new JSONObject()).getJSONObject("details").getBoolean("visible"));
    }
}
