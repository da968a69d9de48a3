package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ShadowWebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class GalnerioNativeBridgeTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = StartExample.mainScreen();
    }

    static JSONObject envelope(String messageId, String scope, String command, Object params) throws Exception {
        return new JSONObject().put("channel", "galnerio-native").put("kind", "resolve").put("message_id", messageId)
                .put("scope", scope).put("command", command).put("request_id", "req-" + messageId)
                .put("params", params == null ? JSONObject.NULL : params);
    }

    /** The page's one reply to a message, as JSON. */
    static JSONObject post(MainActivity main, Object json) throws Exception {
        List<Object> replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge", "http://tauri.localhost",
                json == null ? null : json.toString()).messages;
        assertEquals(1, replies.size());
        return new JSONObject((String) replies.get(0));
    }

    @Test
    public void aPageRequestGetsOneReplyAndARetryReplaysIt() throws Exception {
        JSONObject request = envelope("m1", "runtime", "get:tamaigot/state", new JSONObject());
        JSONObject reply = post(main, request);
        assertEquals("galnerio-native", reply.getString("channel"));
        assertEquals("result", reply.getString("kind"));
        assertEquals("m1", reply.getString("message_id"));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        JSONObject result = reply.getJSONObject("result");
        assertEquals("get:tamaigot/state", result.getString("command"));
        assertEquals("req-m1", result.getString("request_id"));
        assertEquals(reply.toString(), post(main, request).toString());
    }

    @Test
    public void aMalformedMessageIsAnsweredWithTheFirstFailingCheck() throws Exception {
        assertNull(ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge", "https://elsewhere.example", "{}"));
        char[] big = new char[262145];
        java.util.Arrays.fill(big, 'a');
        String[][] cases = {
                {null, null, "INVALID_NATIVE_BRIDGE_MESSAGE"},
                {new String(big), null, "NATIVE_BRIDGE_MESSAGE_TOO_LARGE"},
                {"[1]", null, "INVALID_NATIVE_BRIDGE_JSON"},
                {envelope("-bad", "runtime", "get:x", null).toString(), null, "INVALID_NATIVE_BRIDGE_MESSAGE_ID"},
                {envelope("e1", "runtime", "get:x", null).put("channel", "other").toString(), "e1", "INVALID_NATIVE_BRIDGE_CHANNEL"},
                {envelope("e2", "runtime", "get:x", null).put("kind", "result").toString(), "e2", "INVALID_NATIVE_BRIDGE_KIND"},
                {envelope("e3", "runtime", "get:x", null).put("extra", 1).toString(), "e3", "INVALID_NATIVE_BRIDGE_ENVELOPE"},
                {withoutParams(envelope("e4", "runtime", "get:x", null)), "e4", "INVALID_NATIVE_BRIDGE_ENVELOPE"},
                {envelope("e5", "sensors", "Get:x", null).toString(), "e5", "INVALID_NATIVE_BRIDGE_SCOPE"},
                {envelope("e6", "runtime", "Get:x", null).toString(), "e6", "INVALID_NATIVE_COMMAND"},
                {envelope("e7", "runtime", "get:x", null).put("request_id", "").toString(), "e7", "INVALID_NATIVE_REQUEST_ID"},
                {envelope("e8", "runtime", "get:x", new org.json.JSONArray()).toString(), "e8", "INVALID_NATIVE_PARAMS"},
        };
        for (String[] c : cases) {
            JSONObject reply = new JSONObject((String) ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge",
                    "http://tauri.localhost", c[0]).messages.get(0));
            assertFalse(reply.getBoolean("ok"));
            assertEquals(c[2], reply.getString("error"));
            assertEquals(c[2], c[1] == null ? JSONObject.NULL : c[1], reply.get("message_id"));
        }
        // JSON null params reach the handler as an empty object.
        assertTrue(post(main, envelope("e9", "runtime", "get:tamaigot/state", null)).getBoolean("ok"));
    }

    private static String withoutParams(JSONObject envelope) {
        envelope.remove("params");
        return envelope.toString();
    }

    @Test
    public void aMessageIdIsBoundToItsRequestUntilSixtyFourNewerRepliesPushItOut() throws Exception {
        post(main, envelope("r1", "runtime", "get:tamaigot/state", new JSONObject()));
        JSONObject reused = post(main, envelope("r1", "runtime", "get:tamaigot/state", new JSONObject().put("a", 1)));
        assertEquals("NATIVE_BRIDGE_MESSAGE_ID_REUSED", reused.getString("error"));
        assertEquals("r1", reused.getString("message_id"));
        for (int i = 0; i < 64; i++) {
            post(main, envelope("n" + i, "runtime", "get:tamaigot/state", new JSONObject()));
        }
        assertTrue(post(main, envelope("r1", "runtime", "get:tamaigot/state", new JSONObject().put("a", 1))).getBoolean("ok"));
    }

    @Test
    public void theFirstSuccessfulReplySealsTheBootLog() throws Exception {
        GalnerioLog.sealed = false;
        JSONObject session = GalnerioLog.currentSession;
        assertTrue(session != null);
        post(main, envelope("s1", "runtime", "get:tamaigot/state", new JSONObject()));
        assertTrue(GalnerioLog.sealed);
        assertTrue(session.getBoolean("sealed"));
        assertTrue(session.toString(), session.toString().contains("boot.sealed"));
    }

    @Test
    public void eachScopeReachesItsOwnHandler() throws Exception {
        JSONObject djow = post(main, envelope("d1", "djow", "get:djow/status", new JSONObject().put("request_id", "req-d1")));
        assertEquals("galnerio.djow.event", djow.getJSONObject("result").getString("schema"));
        assertEquals("get:djow/status", djow.getJSONObject("result").getString("command"));
        JSONObject diagnostics = post(main, envelope("g1", "diagnostics", "run:nothing", new JSONObject()));
        assertEquals("UNSUPPORTED_DIAGNOSTICS_COMMAND", diagnostics.getJSONObject("result").getString("error"));
        JSONObject runtime = post(main, envelope("u1", "runtime", "run:nothing", new JSONObject()));
        assertEquals("RUNTIME_COMMAND_UNKNOWN", runtime.getJSONObject("result").getString("error"));
    }
}
