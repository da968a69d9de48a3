/*
 * Tests the overlay's "house" request doors: ground, memory, core, kept, database, engine and
 * residence. Each request is sent as a page "ask" message and answered with the same id, a status
 * and a body. overlay() starts the service as the show command would, page() posts one message and
 * pumps the main looper until enough replies arrive, and ask() wraps that for one request and
 * reply. The tests check stored files under filesDir/tamaigot to confirm what each door writes,
 * renames or rejects.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import host.AndroidKeyStoreProvider;
import host.ShadowWebViewCompat;

/** The house doors, asked by the overlay page the way it asks them. */
@RunWith(RobolectricTestRunner.class)
public class TamaigotHouseTest {
    /**
     * Shared across every test in the class, so each ask gets an id that no earlier ask used.
     */
    private static long asks;

    /** The overlay as run:tamaigot/show starts it. */
    static GalnerioTamaigotOverlayService overlay() {
        AndroidKeyStoreProvider.install();
        // The keystore provider and overlay permission must be in place before the service is
        // created and sets itself up.
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalnerioTamaigotOverlayService.class);
        // startCommand(0, 1) runs the start path, which builds the overlay web view the tests post
        // to.
        return Robolectric.buildService(GalnerioTamaigotOverlayService.class, intent).create().startCommand(0, 1).get();
    }

    /** One page message to the overlay; what the page got back once the main looper ran. */
    static ShadowWebViewCompat.PageReplies page(GalnerioTamaigotOverlayService service, JSONObject message, int replies) throws Exception {
        ShadowWebViewCompat.PageReplies got = ShadowWebViewCompat.post(service.webView, GalnerioTamaigotOverlayService.LISTENER_NAME,
                GalnerioTamaigotOverlayService.PAGE_ORIGIN, message.toString());
        long deadline = System.currentTimeMillis() + 10000L;
        // Do-while idles the looper at least once, so a message expecting zero replies is still
        // processed. The 10 s deadline returns whatever arrived rather than hanging.
        do {
            Thread.sleep(2L);
            shadowOf(Looper.getMainLooper()).idle();
        } while (got.messages.size() < replies && System.currentTimeMillis() < deadline);
        return got;
    }

    static JSONObject ask(GalnerioTamaigotOverlayService service, String method, String path, Object body) throws Exception {
        // The request body is sent as a JSON string, or JSON null when absent, so the service
        // parses the body text itself.
        long id = ++asks;
        JSONObject message = new JSONObject().put("kind", "ask").put("id", id).put("method", method).put("path", path)
                .put("body", body == null ? JSONObject.NULL : body.toString());
        ShadowWebViewCompat.PageReplies replies = page(service, message, 1);
        // Each ask must yield exactly one reply carrying the same id, which ties the answer to its
        // request.
        assertEquals(1, replies.messages.size());
        JSONObject reply = new JSONObject((String) replies.messages.get(0));
        assertEquals(id, reply.getLong("id"));
        return reply;
    }

    static JSONObject memory(String identity, String mood) throws Exception {
        return new JSONObject().put("schema", "galnerio.tamaigot.memory.v2").put("identity", identity).put("mood", mood);
    }

    /**
     * The source "module.exports = {}" is the accepted form; another test swaps it to show other
     * sources are refused.
     */
    static JSONObject core(String being) throws Exception {
        return new JSONObject().put("schema", "galnerio.tamaigot.core.v3").put("being", being).put("identifier", "c1")
                .put("code", "x").put("lineage", new JSONArray()).put("key", "k").put("source", "module.exports = {}");
    }

    @Test
    public void thePageReadsTheGroundAndWritesItsMemory() throws Exception {
        GalnerioTamaigotOverlayService service = overlay();
        JSONObject first = ask(service, "GET", "/ground", null);
        assertEquals(200, first.getInt("status"));
        JSONObject ground = new JSONObject(first.getString("body"));
        // A fresh install reports null memory and core, while territory is already present.
        assertTrue(ground.isNull("memory"));
        assertTrue(ground.isNull("core"));

        JSONObject written = ask(service, "PUT", "/memory", memory("pip", "calm"));
        assertEquals(204, written.getInt("status"));
        assertTrue(written.isNull("body"));

        JSONObject again = new JSONObject(ask(service, "GET", "/ground", null).getString("body"));
        // The territory id is stable across reads and is not changed by a memory write.
        assertEquals(ground.getJSONObject("territory").getString("id"), again.getJSONObject("territory").getString("id"));
        assertEquals("calm", again.getJSONObject("memory").getString("mood"));
    }

    @Test
    public void memoryKeepsItsHistoryAndKeepingTakesTheMatchingCore() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tamaigot");
        File days = new File(root, "machine/days");
        days.mkdirs();
        // A temporary write file older than two minutes is left over, and the service removes it
        // during startup.
        File leftover = new File(root, "being/.writing-1.tmp");
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), new byte[]{1});
        leftover.setLastModified(System.currentTimeMillis() - 120000L);
        // Fourteen day files are set up before the service starts, so the next memory write must
        // trim the oldest one.
        for (int day = 1; day <= 14; day++) {
            Files.write(new File(days, String.format("2020-01-%02d.json", day)).toPath(), new byte[]{'{', '}'});
        }
        GalnerioTamaigotOverlayService service = overlay();
        assertFalse(leftover.exists());

        assertEquals(204, ask(service, "PUT", "/memory", memory("pip", "calm")).getInt("status"));
        assertEquals(204, ask(service, "PUT", "/memory", memory("pip", "sleepy")).getInt("status"));
        // An identity of only a space and a no-break space is treated as blank and refused with
        // 422.
        assertEquals(422, ask(service, "PUT", "/memory", memory(" \u00a0", "x")).getInt("status"));
        assertEquals(422, ask(service, "PUT", "/memory", "{\"schema\":\"other\",\"identity\":\"pip\"}").getInt("status"));
        // The second write moved the first memory aside as the previous copy, and the current file
        // holds the latest mood.
        assertEquals("calm", new JSONObject(read(new File(root, "machine/memory.previous.json"))).getString("mood"));
        assertEquals("sleepy", new JSONObject(read(new File(root, "being/memory.json"))).getString("mood"));
        String[] kept = days.list();
        // Two accepted writes kept the count at fourteen and the oldest file is gone. Day history
        // is capped at fourteen files, dropping the oldest first.
        assertEquals(14, kept.length);
        assertFalse(new File(days, "2020-01-01.json").exists());

        // A core whose source differs from the accepted form is refused before anything is stored.
        assertEquals(422, ask(service, "PUT", "/core", core("pip").put("source", "exports = 1")).getInt("status"));
        assertEquals(204, ask(service, "PUT", "/core", core("pip")).getInt("status"));
        // Keeping "pip" stores its memory and also moves the matching core (being "pip") into
        // kept, removing being/core.json.
        assertEquals(204, ask(service, "PUT", "/kept", memory("pip", "gone")).getInt("status"));
        assertEquals("gone", new JSONObject(read(new File(root, "being/kept/pip.json"))).getString("mood"));
        assertEquals("pip", new JSONObject(read(new File(root, "being/kept/pip.core.json"))).getString("being"));
        assertFalse(new File(root, "being/core.json").exists());
        // The identity "my pet" contains a space and is still accepted as its own kept entry,
        // giving three files: pip.json, pip.core.json and one for it.
        assertEquals(204, ask(service, "PUT", "/kept", memory("my pet", "x")).getInt("status"));
        assertEquals(3, new File(root, "being/kept").list().length);
        assertEquals(422, ask(service, "PUT", "/kept", "not json").getInt("status"));
    }

    @Test
    public void databasesAreWrittenByRevisionAndReadBackWhole() throws Exception {
        GalnerioTamaigotOverlayService service = overlay();
        StringBuilder big = new StringBuilder();
        // The record grows past 70000 characters, so the test can confirm a long value comes back
        // whole.
        while (big.length() < 70000) {
            big.append("chunk").append(big.length());
        }
        String k1 = "galnerio.storage.v2:a";
        String k2 = "galnerio.storage.v2:b";
        // An empty revision marks the first write. The service answers with the revision the next
        // write must quote.
        JSONObject first = new JSONObject().put("revision", "")
                .put("records", new JSONArray().put(new JSONArray().put(k1).put(big.toString())).put(new JSONArray().put(k2).put("two")));
        JSONObject put = ask(service, "PUT", "/database/notes", first);
        assertEquals(200, put.getInt("status"));
        String revision = new JSONObject(put.getString("body")).getString("revision");
        JSONObject read = new JSONObject(ask(service, "GET", "/database/notes", null).getString("body"));
        assertEquals(revision, read.getString("revision"));
        assertEquals(big.toString(), read.getJSONArray("records").getJSONArray(0).getString(1));

        // Resending the empty revision after a write is stale, so it gets 409 and leaves the data
        // unchanged.
        JSONObject stale = ask(service, "PUT", "/database/notes", first);
        assertEquals(409, stale.getInt("status"));
        assertEquals("database generation changed", stale.getString("body"));
        JSONObject change = new JSONObject().put("revision", revision)
                .put("changes", new JSONArray().put(new JSONArray().put("galnerio.storage.v2:c").put("three")))
                .put("removed", new JSONArray().put(k1));
        assertEquals(200, ask(service, "PUT", "/database/notes", change).getInt("status"));
        JSONArray records = new JSONObject(ask(service, "GET", "/database/notes", null).getString("body")).getJSONArray("records");
        // The change added c and removed a, and records come back ordered by key.
        assertEquals("[[\"galnerio.storage.v2:b\",\"two\"],[\"galnerio.storage.v2:c\",\"three\"]]", records.toString());

        // A key without the storage prefix makes the whole write fail with 422.
        JSONObject badKey = new JSONObject().put("revision", "").put("records", new JSONArray().put(new JSONArray().put("a").put("b")));
        assertEquals(422, ask(service, "PUT", "/database/other", badKey).getInt("status"));
        // A first write refused after a full pack went out leaves the database empty and writable.
        while (big.length() < 4300000) {
            big.append("chunk").append(big.length());
        }
        JSONObject tooLongKey = new JSONObject().put("revision", "").put("records", new JSONArray()
                .put(new JSONArray().put(k1).put(big.toString())).put(new JSONArray().put(k2 + "x".repeat(4096)).put("v")));
        assertEquals(422, ask(service, "PUT", "/database/fresh", tooLongKey).getInt("status"));
        assertEquals("[]", new JSONObject(ask(service, "GET", "/database/fresh", null).getString("body")).getJSONArray("records").toString());
        // A dot in the database name is refused.
        assertEquals(422, ask(service, "GET", "/database/a.b", null).getInt("status"));
        assertEquals(405, ask(service, "DELETE", "/database/notes", null).getInt("status"));
        assertEquals(404, ask(service, "GET", "/nowhere", null).getInt("status"));
        assertEquals(405, ask(service, "GET", "/memory", null).getInt("status"));
        // A POST to /legacy answers 409, and a JSON array body on a database write fails with 500.
        assertEquals(409, ask(service, "POST", "/legacy", null).getInt("status"));
        assertEquals(500, ask(service, "PUT", "/database/notes", "[]").getInt("status"));
    }

    @Test
    public void anArchiveIsKeptOnceAndOnlyOverDatabasesAtTheirRevision() throws Exception {
        GalnerioTamaigotOverlayService service = overlay();
        // Archive database names are "archive_" followed by 64 hex characters.
        String archiveDb = "archive_" + hex64('a');
        String partDb = "archive_" + hex64('b');
        String archiveRev = writeOne(service, archiveDb);
        String partRev = writeOne(service, partDb);
        // Two 64-character runs make a 128-hex-character payload_sha512. The archive and its part
        // each name a database at the revision just written.
        JSONObject archive = new JSONObject().put("schema", "galnerio.tamaigot.archive.v1").put("identity", "pip")
                .put("archive_database", archiveDb).put("archive_revision", archiveRev).put("payload_sha512", hex64('c') + hex64('d'))
                .put("parts", new JSONArray().put(new JSONObject().put("database", partDb).put("revision", partRev)));
        assertEquals(204, ask(service, "PUT", "/kept", archive).getInt("status"));
        // Keeping the identical archive again still succeeds, and the stored file matches the
        // request exactly.
        assertEquals(204, ask(service, "PUT", "/kept", archive).getInt("status"));
        File stored = new File(service.getFilesDir(), "tamaigot/being/kept/" + archiveDb + ".archive.json");
        assertEquals(archive.toString(), read(stored));

        // Once kept, the same archive with another identity is refused.
        assertEquals(422, ask(service, "PUT", "/kept", new JSONObject(archive.toString()).put("identity", "other")).getInt("status"));
        JSONObject staleRevision = new JSONObject(archive.toString()).put("archive_database", "archive_" + hex64('e'));
        // Naming an archive database that was never written fails its revision check.
        assertEquals(422, ask(service, "PUT", "/kept", staleRevision).getInt("status"));
        JSONObject repeated = new JSONObject(archive.toString()).put("parts",
                new JSONArray().put(new JSONObject().put("database", archiveDb).put("revision", archiveRev)));
        // A part may not repeat the archive database itself.
        assertEquals(422, ask(service, "PUT", "/kept", repeated).getInt("status"));
        // Any field outside the archive schema is refused.
        assertEquals(422, ask(service, "PUT", "/kept", new JSONObject(archive.toString()).put("extra", 1)).getInt("status"));
    }

    @Test
    public void theEngineSeedIsSealedAndStableAndResidenceGoesThroughTheCore() throws Exception {
        GalnerioTamaigotOverlayService service = overlay();
        JSONObject engine = new JSONObject(ask(service, "GET", "/engine", null).getString("body"));
        String seed = engine.getString("device_seed");
        // The seed is 64 lowercase hex characters.
        assertTrue(seed.matches("[0-9a-f]{64}"));
        assertFalse(engine.getBoolean("silence"));
        File sealed = new File(service.getFilesDir(), "tamaigot/machine/device.seed");
        // The seed file on disk does not hold the seed as readable text, yet a second read returns
        // the same value.
        assertFalse(new String(Files.readAllBytes(sealed.toPath()), StandardCharsets.ISO_8859_1).contains(seed));
        assertEquals(seed, new JSONObject(ask(service, "GET", "/engine", null).getString("body")).getString("device_seed"));

        // Before the runtime is installed, residence requests get 503 with the unavailable code.
        JSONObject residence = ask(service, "POST", "/residence", new JSONObject().put("op", "ping"));
        assertEquals(503, residence.getInt("status"));
        assertEquals("TAMAIGOT_RUNTIME_UNAVAILABLE", residence.getString("body"));
        // Once the start has installed the core, it carries the request.
        com.galnerio.client.input.GalnerioRustBridge.INSTANCE.install_runtime_IoAF18A(service.getDataDir().getAbsolutePath());
        JSONObject carried = ask(service, "POST", "/residence", new JSONObject().put("op", "ping"));
        assertEquals(200, carried.getInt("status"));
        assertTrue(new JSONObject(carried.getString("body")).has("sequence"));
        // A body that is not JSON fails inside the residence door with 500.
        assertEquals(500, ask(service, "POST", "/residence", "not json").getInt("status"));
    }

    private static String writeOne(GalnerioTamaigotOverlayService service, String db) throws Exception {
        JSONObject body = new JSONObject().put("revision", "").put("records",
                new JSONArray().put(new JSONArray().put("galnerio.storage.v2:x").put(db)));
        return new JSONObject(ask(service, "PUT", "/database/" + db, body).getString("body")).getString("revision");
    }

    private static String hex64(char c) {
        // Sixty-four NUL characters are replaced, giving a string of one repeated character.
        return new String(new char[64]).replace('\0', c);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
