/*
 * Checks the one-shot NFC listen diagnostic. A listen request enables reader mode and opens one
 * extra bridge session, and the first tag yields an ok diagnostic with a hashed tag id and closes
 * both again. A tag the core refuses yields an error instead. Results are read back from the last
 * JavaScript the main screen's WebView evaluated, and a tag arriving after the listen has ended
 * must leave that script unchanged.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.ShadowGalnerioRustBridge;

@RunWith(RobolectricTestRunner.class)
public class NfcTagCallbackTest {

    /**
     * Builds a Tag through the hidden static createMockTag by reflection, with one technology
     * entry, one empty extras bundle and a fixed handle; only the id bytes vary between calls.
     */
    static Tag tag(byte[] id) {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}), ClassParameter.from(long.class, 1L));
    }

    /** The diagnostic the page got last: the detail of its galnerio:diagnostic event. */
    private static JSONObject diagnostic(MainActivity main) throws Exception {
        // Runs posted work first so the script being read is the one the last tag produced.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("galnerio:diagnostic"));
        // Cuts from the first '{' to the last '}', then strips the leading "{ detail:" and the
        // final brace, leaving only the detail object; for example, "x({ detail: {"a":1} })"
        // becomes {"a":1}.
        return new JSONObject(script.substring(script.indexOf("{"), script.lastIndexOf("}") + 1).replaceFirst("^\\{\\s*detail:\\s*", "").replaceFirst("\\s*\\}$", ""));
    }

    @Test
    public void anNfcListenReportsOneTagThenReleasesTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        MainActivity main = StartExample.mainScreen();

        // Takes the baseline first, so the session checks hold however many sessions the main
        // screen already opened.
        int sessions = ShadowGalnerioRustBridge.openSessions.size();
        JSONObject pending = GalnerioScreenshotListenerTest.resolve(main, "run:diagnostics/nfc/listen", new JSONObject(), "listen_1");
        assertEquals("pending", pending.getString("status"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter).isInReaderMode());
        assertEquals(sessions + 1, ShadowGalnerioRustBridge.openSessions.size());

        shadowOf(adapter).dispatchTagDiscovered(tag(new byte[]{0x05, 0x2a}));
        JSONObject ok = diagnostic(main);
        assertEquals("listen_1", ok.getString("request_id"));
        assertEquals("ok", ok.getString("status"));
        // The expected hash is computed from "052a", the lowercase hex of the id bytes given to
        // the tag.
        assertEquals(GalnerioAndroidDiagnostics.hashIdentifier("052a"), ok.getJSONObject("details").getString("tag_id_hash"));
        assertEquals("nfc.tag", ok.getJSONObject("details").getJSONObject("candidate").getString("source"));
        assertFalse(shadowOf(adapter).isInReaderMode());
        // The listen's own session is closed once its single tag has been reported.
        assertEquals(sessions, ShadowGalnerioRustBridge.openSessions.size());

        // A tag the core gives no candidate for is refused; a second tag reports nothing more.
        GalnerioScreenshotListenerTest.resolve(main, "run:diagnostics/nfc/listen", new JSONObject(), "listen_2");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty id is the tag the core gives no candidate for.
        shadowOf(adapter).dispatchTagDiscovered(tag(new byte[0]));
        JSONObject refused = diagnostic(main);
        assertEquals("listen_2", refused.getString("request_id"));
        assertEquals("NFC_CANDIDATE_REJECTED", refused.getString("error"));
        // Saves the last script so the check below can show that the extra tag evaluated nothing
        // new.
        String last = shadowOf(main.webView).getLastEvaluatedJavascript();
        shadowOf(adapter).dispatchTagDiscovered(tag(new byte[]{0x01}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, shadowOf(main.webView).getLastEvaluatedJavascript());
    }
}
