package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11 (diagnostic log). */
@RunWith(RobolectricTestRunner.class)
public class GalnerioLogTest {

    private static File freshLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "galnerio-log.json");
        file.delete();
        GalnerioLog.logFile = null;
        GalnerioLog.initStorage(app);
        return file;
    }

    private static JSONObject onDisk(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void bootAndErrorEntriesReachTheFileAtOnceAndARestartKeepsThePreviousRun() throws Exception {
        File file = freshLog();
        GalnerioLog.bootStep("runtime.bootstrap.preflight");
        GalnerioLog.record("info", "share.ingress", null, "queued", null, null);
        JSONArray written = onDisk(file).getJSONObject("current").getJSONArray("entries");
        assertEquals("runtime.bootstrap.preflight", written.getJSONObject(written.length() - 1).getString("origin"));
        GalnerioLog.error("web.bridge", "password=hunter2", new IllegalStateException("BRIDGE_DOWN", new RuntimeException("CAUSE_CODE")));

        JSONObject current = onDisk(file).getJSONObject("current");
        JSONArray entries = current.getJSONArray("entries");
        JSONObject error = entries.getJSONObject(entries.length() - 1);
        assertEquals("error", error.getString("level"));
        assertEquals("password=[REDACTED]", error.getString("message"));
        assertEquals("BRIDGE_DOWN", error.getJSONObject("error").getString("code"));
        assertEquals("CAUSE_CODE", error.getJSONObject("error").getJSONArray("causes").getJSONObject(0).getString("code"));
        assertEquals("queued", entries.getJSONObject(entries.length() - 2).getString("message"));

        Thread.sleep(2);
        GalnerioLog.startSession(file, new JSONObject());
        JSONObject restarted = onDisk(file);
        assertEquals(current.getString("id"), restarted.getJSONObject("previous").getString("id"));
        assertEquals(entries.length(), restarted.getJSONObject("previous").getJSONArray("entries").length());
        assertEquals(0, restarted.getJSONObject("current").getJSONArray("entries").length());
    }

    @Test
    public void aRunKeepsItsLast200EntriesAndItsBootEntriesLongest() throws Exception {
        freshLog();
        GalnerioLog.bootStep("boot.first");
        for (int i = 0; i < 250; i++) {
            GalnerioLog.record("info", "loop", null, "n" + i, null, null);
        }
        JSONObject current = GalnerioLog.snapshotOrFallback().getJSONObject("current");
        JSONArray entries = current.getJSONArray("entries");
        assertEquals(200, entries.length());
        assertEquals(51, current.getInt("dropped"));
        assertEquals("boot.first", entries.getJSONObject(0).getString("origin"));
        assertEquals("n51", entries.getJSONObject(1).getString("message"));
    }

    @Test
    public void theExportStaysWithin64KiB() throws Exception {
        freshLog();
        StringBuilder wide = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            wide.append("word ");
        }
        for (int i = 0; i < 200; i++) {
            GalnerioLog.record("warn", "wide", null, wide.toString(), null, null);
        }
        String export = GalnerioLog.exportJson();
        assertTrue(export.getBytes(StandardCharsets.UTF_8).length <= 65536);
        JSONObject parsed = new JSONObject(export);
        assertEquals("android_log", parsed.getString("source"));
        assertTrue(parsed.getJSONObject("current").getJSONArray("entries").length() > 0);
    }

    @Test
    public void aTamperedFileIsSanitizedOnReload() throws Exception {
        File file = freshLog();
        JSONObject forged = new JSONObject().put("version", 1).put("current", new JSONObject()
                .put("id", "run_abc").put("started_at", 5).put("dropped", -3)
                .put("entries", new JSONArray()
                        .put(new JSONObject().put("level", "shout").put("origin", "x"))
                        .put(new JSONObject().put("level", "info").put("origin", "BAD ORIGIN!").put("status", "weird")
                                .put("message", "token at /data/user/0/app"))));
        Files.write(file.toPath(), forged.toString().getBytes(StandardCharsets.UTF_8));
        GalnerioLog.startSession(file, new JSONObject());

        JSONObject previous = onDisk(file).getJSONObject("previous");
        assertEquals(0, previous.getInt("dropped"));
        JSONArray entries = previous.getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("unknown", entries.getJSONObject(0).getString("origin"));
        assertTrue(entries.getJSONObject(0).isNull("status"));
        assertEquals("token at [LOCAL_PATH]", entries.getJSONObject(0).getString("message"));

        Files.write(file.toPath(), new JSONObject().put("version", 2).put("current", forged.get("current")).toString()
                .getBytes(StandardCharsets.UTF_8));
        GalnerioLog.startSession(file, new JSONObject());
        assertFalse(onDisk(file).has("previous") && !onDisk(file).isNull("previous"));
    }
}
