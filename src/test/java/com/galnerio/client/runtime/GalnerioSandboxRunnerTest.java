/*
 * Drives the sandbox runner through the commands the page sends, resolved by the overlay service
 * test's resolve helper, and checks what reaches the page as galnerio:runtime events. Scripts are
 * never fetched from a server: keepScript writes the source where the script store caches it,
 * keyed by the SHA-256 of the url, so a run of SCRIPT_URL finds it there. A run goes on another
 * thread, so tests poll the runner's state under its lock until it ends, then drain the main
 * looper to collect the events the run posted to it. The last test builds a Bridge by hand to
 * check log batching and the shape of progress and message events.
 */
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The sandbox run as the page drives it (run:sandbox/script, event, cancel): the kept script runs
 * in the app's Python runner (galnerio_sandbox) on the interpreter behind the Chaquopy stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GalnerioSandboxRunnerTest {
    // Loopback with nothing listening: every fetch fails at once, with no traffic off the machine.
    static final String SCRIPT_URL = "https://localhost:1/hello.py";

    /** The device's cache volume, with 4 GiB free. */
    static void freeSpace(android.content.Context context) {
        // Counts are in 4096-byte blocks: 2097152 blocks total make 8 GiB, and 1048576 free and
        // available blocks make the 4 GiB.
        ShadowStatFs.registerStats(context.getCacheDir(), 2097152, 1048576, 1048576);
    }

    static JSONObject sandbox(MainActivity main, String command, JSONObject params) throws Exception {
        // Every sandbox command goes through the resolve helper the overlay service test uses, so
        // replies carry status, details and error just as the page gets them.
        return GalnerioTamaigotOverlayServiceTest.resolve(main, command, params);
    }

    /** A copy of source kept from an earlier fetch of url, as the script store keeps it. */
    static void keepScript(MainActivity main, String url, String source) throws Exception {
        // The kept file is named by the SHA-256 hex of the url plus .py under
        // galnerio-sandbox-scripts in the files dir; any other url or path leaves the runner
        // without a copy, so it has to fetch.
        File kept = new File(main.getFilesDir(), "galnerio-sandbox-scripts/" + GalnerioSpatial.sha256Hex(url) + ".py");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), source.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the kept script at SCRIPT_URL as the page does; the run's id. */
    static String startRun(MainActivity main, JSONObject payload) throws Exception {
        JSONObject started = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL).put("payload", payload));
        assertEquals("ok", started.getString("status"));
        // The reply comes before the script has run, so it reports starting; the end state is read
        // later through cancel.
        assertEquals("starting", started.getJSONObject("details").getString("state"));
        return started.getJSONObject("details").getString("run_id");
    }

    /** The run's final state, as a late run:sandbox/cancel reports it. */
    static String endState(MainActivity main, String runId) throws Exception {
        awaitEnd(main.runtime.sandboxRunner);
        // Cancel on an ended run reports its final state, which is why it serves as a state query
        // here.
        return sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId)).getJSONObject("details").getString("state");
    }

    /** The details of each 'galnerio:runtime' event the page gets while the main looper runs what is due. */
    static List<JSONObject> pageEvents(MainActivity main) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Starts from the script already evaluated so an event from before this call is not
        // collected again.
        String seen = shadowOf(main.webView).getLastEvaluatedJavascript();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(main.webView).getLastEvaluatedJavascript();
            // Compared by identity, so a new event whose text equals the previous one still
            // counts; scripts without galnerio:runtime are skipped.
            if (script != seen && script != null && script.contains("galnerio:runtime")) {
                events.add(pageEvent(main));
            }
            seen = script;
        }
        return events;
    }

    static String logText(List<JSONObject> events, String stream) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JSONObject event : events) {
            // The kind check sits in the loop condition, so events other than logs add no text.
            for (int i = 0; event.getString("kind").equals("log") && i < event.getJSONArray("lines").length(); i++) {
                JSONObject line = event.getJSONArray("lines").getJSONObject(i);
                if (line.getString("stream").equals(stream)) {
                    text.append(line.getString("line")).append('\n');
                }
            }
        }
        return text.toString();
    }

    static void awaitEnd(GalnerioSandboxRunner runner) throws Exception {
        // Polls every 10 ms for up to 60 seconds before giving up.
        long deadline = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < deadline) {
            // state is read under runner.lock; holding that lock elsewhere, as one test does,
            // keeps a run from ending.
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
        // A failed run leaves no error reply, since its start was already answered; the crash
        // vault's last message is where the cause shows up.
        return GalnerioCrashVault.snapshot().getJSONObject("last").getString("message");
    }

    @Test
    public void aKeptScriptRunsItsBridgeCallsAndPublishesItsOutput() throws Exception {
        MainActivity main = GalnerioSandboxStagingTest.device();
        String destination = GalnerioSandboxStagingTest.pick("run:dir/pick", GalnerioSandboxStagingTest.TREE, GalnerioSandboxStagingTest.READ_WRITE);
        keepScript(main, SCRIPT_URL, "print('hello')\nprint('n = %d' % payload['n'])\n"
                + "sandbox.emit('progress', {'value': 1, 'total': 2, 'label': 'half'})\n"
                + "sandbox.emit('chart', [payload['n']])\n"
                + "out = sandbox.staging_output('report.txt')['data']['path']\n"
                + "f = open(out, 'w')\nf.write('done')\nf.close()\n"
                + "print(sandbox.publish_output(out, payload['to'], 'report.txt', 'text/plain')['ok'])\n");
        // destination is the picked tree's handle, handed to the script as payload to for its
        // publish call.
        String runId = startRun(main, new JSONObject().put("n", 7).put("to", destination));

        assertEquals("completed", endState(main, runId));
        List<JSONObject> events = pageEvents(main);
        // Log lines arrive batched, so the stdout text is joined across every log event; True is
        // the ok field of the publish reply the script printed.
        assertEquals("hello\nn = 7\nTrue\n", logText(events, "stdout"));
        // Progress and the chart message reach the page before any log batch, so they are the
        // first two events.
        JSONObject progress = events.get(0);
        assertEquals("progress", progress.getString("kind"));
        assertEquals(runId, progress.getString("run_id"));
        assertEquals("half", progress.getString("label"));
        JSONObject message = events.get(1);
        assertEquals("chart", message.getString("channel_name"));
        assertEquals(7, message.getJSONArray("payload").getInt(0));
        // The published output lands as report.txt in the provider's directory.
        assertEquals("done", new String(Files.readAllBytes(new File(GalnerioSandboxStagingTest.Documents.root, "report.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aScriptThatRaisesFailsWithItsErrorOnStderr() throws Exception {
        MainActivity main = StartExample.mainScreen();
        freeSpace(main);
        keepScript(main, SCRIPT_URL, "print('before')\nraise ValueError('no input')\n");
        String runId = startRun(main, new JSONObject());
        // A raised exception ends the run as failed, and the stdout printed before it still
        // reaches the page.
        assertEquals("failed", endState(main, runId));
        List<JSONObject> events = pageEvents(main);
        assertEquals("before\n", logText(events, "stdout"));
        assertTrue(logText(events, "stderr"), logText(events, "stderr").endsWith("ValueError: no input\n"));
        assertTrue(lastFailure(), lastFailure().contains("ValueError: no input"));
    }

    @Test
    public void aPageEventReachesTheWaitingScriptAndCancelEndsIt() throws Exception {
        MainActivity main = StartExample.mainScreen();
        freeSpace(main);
        keepScript(main, SCRIPT_URL, "channel, data = sandbox.next_event()\nprint(channel + ' ' + data['k'])\n"
                + "sandbox.next_event()\nprint('not reached')\n");
        String runId = startRun(main, new JSONObject());
        GalnerioSandboxRunner runner = main.runtime.sandboxRunner;
        // Waits up to 60 seconds for the Python runner to exist before sending the event the
        // script waits for.
        for (int i = 0; i < 6000 && runner.pyRunner == null; i++) {
            Thread.sleep(10L);
        }
        sandbox(main, "run:sandbox/event", new JSONObject().put("run_id", runId).put("channel", "input")
                .put("payload", new JSONObject().put("k", "v")));
        // A pending line means the script printed after taking the event and is now blocked in its
        // second next_event.
        for (int i = 0; i < 6000 && runner.pendingLines.isEmpty(); i++) {
            Thread.sleep(10L);
        }
        // Cancel answers cancelling at once; the blocked script ends afterwards, and its last
        // print never runs.
        assertEquals("cancelling", sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId))
                .getJSONObject("details").getString("state"));
        assertEquals("cancelled", endState(main, runId));
        assertEquals("input v\n", logText(pageEvents(main), "stdout"));
    }

    @Test
    public void oneRunAtATimeAndOnlyTheCurrentRunIsAddressable() throws Exception {
        MainActivity main = StartExample.mainScreen();
        freeSpace(main);
        // Before any run a well-formed run id is unknown, and a script request without url is
        // invalid.
        JSONObject unknown = sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", "sbx_1_1"));
        assertEquals("SANDBOX_RUN_UNKNOWN", unknown.getString("error"));
        assertEquals("SANDBOX_REQUEST_INVALID", sandbox(main, "run:sandbox/script", new JSONObject()).getString("error"));
        GalnerioSandboxRunner runner = main.runtime.sandboxRunner;

        String runId;
        // Holding the runner's lock keeps the run from finishing while the page calls in.
        synchronized (runner.lock) {
            // With the lock held the run cannot end, so the second start, the event and the cancel
            // all meet a run that still holds its slot.
            runId = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL))
                    .getJSONObject("details").getString("run_id");
            JSONObject second = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL));
            assertEquals("SANDBOX_RUN_ALREADY_ACTIVE", second.getString("error"));
            JSONObject event = sandbox(main, "run:sandbox/event",
                    new JSONObject().put("run_id", runId).put("channel", "input").put("payload", new JSONObject()));
            assertTrue(event.getJSONObject("details").getBoolean("delivered"));
            JSONObject cancelling = sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId));
            assertEquals("cancelling", cancelling.getJSONObject("details").getString("state"));
            // A cancelled run keeps its slot until its script has ended.
            assertEquals("SANDBOX_RUN_ALREADY_ACTIVE", sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL)).getString("error"));
        }
        awaitEnd(runner);
        // Once the script has ended the state settles to cancelled, and an event for that run is
        // refused as not running.
        assertEquals("cancelled", sandbox(main, "run:sandbox/cancel", new JSONObject().put("run_id", runId))
                .getJSONObject("details").getString("state"));
        JSONObject late = sandbox(main, "run:sandbox/event", new JSONObject().put("run_id", runId).put("channel", "input"));
        assertEquals("SANDBOX_RUN_NOT_RUNNING", late.getString("error"));

        // Without a kept copy the unreachable script fails the run; a plain http url is refused.
        String next = sandbox(main, "run:sandbox/script", new JSONObject().put("url", SCRIPT_URL))
                .getJSONObject("details").getString("run_id");
        // Each run gets a fresh id.
        assertFalse(next.equals(runId));
        awaitEnd(runner);
        // The fetch error shows only in the crash vault, since the start itself was answered
        // before the fetch.
        assertTrue(lastFailure(), lastFailure().contains("SANDBOX_SCRIPT_FETCH_FAILED"));
        // The reply to the http start is not checked; its refusal is read from the vault after the
        // run ends.
        sandbox(main, "run:sandbox/script", new JSONObject().put("url", "http://localhost:1/hello.py"));
        awaitEnd(runner);
        assertTrue(lastFailure(), lastFailure().contains("SANDBOX_SCRIPT_URL_INVALID"));
        // Once a later run has started, the old run id is unknown: only the latest run answers.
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
        // The ended run closes its staging, and with it the shared root, after its state is set.
        File stagingRoot = new File(main.getCacheDir(), "galnerio-sandbox-staging");
        // Polls until the staging root is gone so its removal cannot race with the staging built
        // below.
        for (int i = 0; i < 6000 && stagingRoot.exists(); i++) {
            Thread.sleep(10L);
        }
        // Drains what the ended run posted so the checks below see only the bridge's events.
        shadowOf(Looper.getMainLooper()).idle();
        // The calls the script makes on its bridge.
        GalnerioSandboxStaging staging = new GalnerioSandboxStaging(main, runId);
        // Bridge is an inner class of the runner; built with the ended run's id, its events carry
        // that id.
        GalnerioSandboxRunner.Bridge bridge = runner.new Bridge(runId, staging);
        String before = shadowOf(main.webView).getLastEvaluatedJavascript();
        bridge.log("stdout", "one");
        bridge.log("stderr", "two");
        shadowOf(Looper.getMainLooper()).idle();
        // Logs are held back: after idle without advancing the clock no new event has been
        // evaluated.
        assertEquals(before, shadowOf(main.webView).getLastEvaluatedJavascript());
        // Advancing 100 ms flushes both lines as one log event, stdout then stderr, in the order
        // logged.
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
        // Two hundred lines sent together go out as one event after idle alone, with no clock
        // advance.
        assertEquals(200, pageEvent(main).getJSONArray("lines").length());

        bridge.emit("progress", "{\"value\":3,\"total\":4}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject progress = pageEvent(main);
        assertEquals("progress", progress.getString("kind"));
        assertEquals(3, progress.getInt("value"));
        // A progress payload without label gives a null label.
        assertTrue(progress.isNull("label"));
        bridge.emit("progress", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        // A progress payload that is not JSON still reaches the page, with value null.
        assertTrue(pageEvent(main).isNull("value"));
        bridge.emit("chart", "[1,2]");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = pageEvent(main);
        assertEquals("message", message.getString("kind"));
        assertEquals("chart", message.getString("channel_name"));
        // Other channels become message events carrying the channel name and the parsed payload.
        assertEquals(2, message.getJSONArray("payload").length());
        bridge.emit("chart", "plain");
        shadowOf(Looper.getMainLooper()).idle();
        // A message payload that is not JSON is passed on as a plain string.
        assertEquals("plain", pageEvent(main).getString("payload"));
        // The hand-built staging is closed here, as a run closes its own.
        staging.close();
    }

    /** The detail of the last 'galnerio:runtime' event the page got. */
    static JSONObject pageEvent(MainActivity main) throws Exception {
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        // The detail is the JSON between this prefix and the closing " }));", so both are cut off
        // to leave just the object.
        String prefix = "window.dispatchEvent(new CustomEvent('galnerio:runtime', { detail: ";
        assertTrue(script, script != null && script.startsWith(prefix));
        return new JSONObject(script.substring(prefix.length(), script.length() - " }));".length()));
    }
}
