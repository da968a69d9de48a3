package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The sandbox run as the page drives it (run:sandbox/script, event, cancel). The Python
 * interpreter is a stand-in with nothing attached, so a run that gets as far as Python ends failed.
 */
@RunWith(RobolectricTestRunner.class)
public class GalnerioSandboxRunnerTest {
    /** Unresolvable by definition (RFC 6761), so a fetch fails at once. */
    // Loopback with nothing listening: every fetch fails at once, with no traffic off the machine.
    static final String SCRIPT_URL = "https://localhost:1/hello.py";

    /** The device's cache volume, with 4 GiB free. */
    static void freeSpace(android.content.Context context) {
        ShadowStatFs.registerStats(context.getCacheDir(), 2097152, 1048576, 1048576);
    }

    static JSONObject sandbox(MainActivity main, String command, JSONObject params) throws Exception {
        return GalnerioTamaigotOverlayServiceTest.resolve(main, command, params);
    }

    /** A copy kept from an earlier fetch of url, as the script store keeps it. */
    static void keepScript(MainActivity main, String url) throws Exception {
        File kept = new File(main.getFilesDir(), "galnerio-sandbox-scripts/" + GalnerioSpatial.sha256Hex(url) + ".py");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "print('hello')\n".getBytes(StandardCharsets.UTF_8));
    }

    static void awaitEnd(GalnerioSandboxRunner runner) throws Exception {
        long deadline = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < deadline) {
            synchronized (runner.lock) {
                if (!runner.state.equals("running") && !runner.state.equals("cancelling")) {
                    return;
                }
            }
            Thread.sleep(10L);
        }
        throw new AssertionError("the run did not end");
    }

    static String lastFailure() throws Exception {
        return GalnerioCrashVault.snapshot().getJSONObject("last").getString("message");
    }

    @Test
    public void aScriptRunLoadsTheKeptScriptAndEndsWhereTheInterpreterIsMissing() throws Exception {
        MainActivity main = StartExample.mainScreen();
        freeSpace(main);
        keepScript(main, SCRIPT_URL);
        JSONObject started = sandbox(main, "run:sandbox/script",
                new JSONObject().put("url", SCRIPT_URL).put("payload", new JSONObject().put("n", 1)));
        assertEquals("ok", started.getString("status"));
        String runId = started.getJSONObject("details").getString("run_id");
        assertTrue(runId, runId.matches("sbx_\\d+_\\d+"));
        assertEquals("starting", started.getJSONObject("details").getString("state"));

        GalnerioSandboxRunner runner = main.runtime.sandboxRunner;
        awaitEnd(runner);
        assertTrue(lastFailure(), lastFailure().contains("No module named 'galnerio_sandbox'"));
        JSONObject ended = sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId));
        assertEquals("failed", ended.getJSONObject("details").getString("state"));
        File stagingRoot = new File(main.getCacheDir(), "galnerio-sandbox-staging");
        assertFalse(stagingRoot.exists() && stagingRoot.list().length > 0);
    }

    @Test
    public void oneRunAtATimeAndOnlyTheCurrentRunIsAddressable() throws Exception {
        MainActivity main = StartExample.mainScreen();
        freeSpace(main);
        JSONObject unknown = sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", "sbx_1_1"));
        assertEquals("SANDBOX_RUN_UNKNOWN", unknown.getString("error"));
        assertEquals("SANDBOX_REQUEST_INVALID", sandbox(main, "run:sandbox/script", new JSONObject()).getString("error"));
        GalnerioSandboxRunner runner = main.runtime.sandboxRunner;

        String runId;
        // Holding the runner's lock keeps the run from finishing while the page calls in.
        synchronized (runner.lock) {
            runId = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL))
                    .getJSONObject("details").getString("run_id");
            JSONObject second = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL));
            assertEquals("SANDBOX_RUN_ALREADY_ACTIVE", second.getString("error"));
            JSONObject event = sandbox(main, "run:sandbox/event",
                    new JSONObject().put("run_id", runId).put("channel", "input").put("payload", new JSONObject()));
            assertTrue(event.getJSONObject("details").getBoolean("delivered"));
            JSONObject cancelling = sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId));
            assertEquals("cancelling", cancelling.getJSONObject("details").getString("state"));
        }
        awaitEnd(runner);
        assertEquals("cancelled", sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId))
                .getJSONObject("details").getString("state"));
        JSONObject late = sandbox(main, "run:sandbox/event", new JSONObject().put("run_id", runId).put("channel", "input"));
        assertEquals("SANDBOX_RUN_NOT_RUNNING", late.getString("error"));

        // Without a kept copy the unreachable script fails the run; a plain http url is refused.
        String next = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL))
                .getJSONObject("details").getString("run_id");
        assertFalse(next.equals(runId));
        awaitEnd(runner);
        assertTrue(lastFailure(), lastFailure().contains("SANDBOX_SCRIPT_FETCH_FAILED"));
        sandbox(main, "run:sandbox/script", new JSONObject().put("url", "http://localhost:1/hello.py"));
        awaitEnd(runner);
        assertTrue(lastFailure(), lastFailure().contains("SANDBOX_SCRIPT_URL_INVALID"));
        assertEquals("SANDBOX_RUN_UNKNOWN", sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId)).getString("error"));
    }

    @Test
    public void logsProgressAndMessagesReachThePageAsSandboxEvents() throws Exception {
        MainActivity main = StartExample.mainScreen();
        freeSpace(main);
        String runId = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL))
                .getJSONObject("details").getString("run_id");
        GalnerioSandboxRunner runner = main.runtime.sandboxRunner;
        awaitEnd(runner);
        shadowOf(Looper.getMainLooper()).idle();
        // The calls the script makes on its bridge.
        GalnerioSandboxStaging staging = new GalnerioSandboxStaging(main, runId);
        GalnerioSandboxRunner.Bridge bridge = runner.new Bridge(runId, staging);
        String before = shadowOf(main.webView).getLastEvaluatedJavascript();
        bridge.log("stdout", "one");
        bridge.log("stderr", "two");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(main.webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject log = pageEvent(main);
        assertEquals("sandbox", log.getString("channel"));
        assertEquals(runId, log.getString("run_id"));
        assertEquals("log", log.getString("kind"));
        assertEquals(2, log.getJSONArray("lines").length());
        assertEquals("stderr", log.getJSONArray("lines").getJSONObject(1).getString("stream"));

        for (int i = 0; i < 200; i++) {
            bridge.log("stdout", "line " + i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, pageEvent(main).getJSONArray("lines").length());

        bridge.emit("progress", "{\"value\":3,\"total\":4}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject progress = pageEvent(main);
        assertEquals("progress", progress.getString("kind"));
        assertEquals(3, progress.getInt("value"));
        assertTrue(progress.isNull("label"));
        bridge.emit("progress", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageEvent(main).isNull("value"));
        bridge.emit("chart", "[1,2]");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = pageEvent(main);
        assertEquals("message", message.getString("kind"));
        assertEquals("chart", message.getString("channel_name"));
        assertEquals(2, message.getJSONArray("payload").length());
        bridge.emit("chart", "plain");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plain", pageEvent(main).getString("payload"));
        staging.close();
    }

    /** The detail of the last 'galnerio:runtime' event the page got. */
    static JSONObject pageEvent(MainActivity main) throws Exception {
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('galnerio:runtime', { detail: ";
        assertTrue(script, script != null && script.startsWith(prefix));
        return new JSONObject(script.substring(prefix.length(), script.length() - " }));".length()));
    }
}
