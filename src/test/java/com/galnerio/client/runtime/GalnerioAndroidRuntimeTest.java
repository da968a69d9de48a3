/*
 * Exercises the runtime command scope: file and directory pickers, save-as, microphone streaming,
 * cleanup of recordings and the sandbox and overlay answers. Commands go through the native bridge
 * helpers of GalnerioNativeBridgeTest and return an immediate result. Whatever happens later,
 * after an activity result or on the audio thread, is collected by events, which runs the main
 * looper one task at a time and parses each new 'galnerio:runtime' dispatch the WebView evaluates.
 * The tests then check that each flow frees its pending slot, such as filePickerRequest,
 * pendingSave or mediaStream, when it ends.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GalnerioAndroidRuntimeTest {
    private MainActivity main;
    /**
     * Counter for the request ids t1, t2 and so on, so each command in a test has its own id.
     */
    private int ids;

    @Before
    public void start() throws Exception {
        main = StartExample.mainScreen();
        // Drains the startup tasks so that later calls to events see only what the test itself
        // caused.
        events(main);
    }

    @After
    public void stop() {
        // The audio source is static shadow state; clearing it keeps one test's fake microphone
        // out of the next.
        ShadowAudioRecord.clearSource();
    }

    /** The runtime command's result object (the bridge reply must be ok). */
    private JSONObject run(String command, JSONObject params) throws Exception {
        String id = "t" + (++ids);
        JSONObject reply = GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope(id, "runtime", command, params));
        // The bridge reply must be ok even when the runtime result inside carries an error code.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    /** Runs the main looper's due tasks; the 'galnerio:runtime' events the page got meanwhile. */
    static List<JSONObject> events(MainActivity main) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView view = shadowOf(main.webView);
        List<JSONObject> events = new ArrayList<>();
        String last = view.getLastEvaluatedJavascript();
        // Runs one task at a time so every script evaluated along the way is seen, not only the
        // last one.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = view.getLastEvaluatedJavascript();
            // A script counts only when it is a different string object from the one after the
            // previous task and it is a runtime event.
            if (js != last && js.startsWith("window.dispatchEvent(new CustomEvent('galnerio:runtime', { detail: ")) {
                // The 8 skips the text "detail: " itself; the trailing " }));" is cut at its last
                // occurrence.
                events.add(new JSONObject(js.substring(js.indexOf("detail: ") + 8, js.lastIndexOf(" }));"))));
            }
            last = js;
        }
        return events;
    }

    @Test
    public void aPickedFileReachesThePageAsAHandle() throws Exception {
        JSONObject pending = run("run:file/pick", new JSONObject());
        assertEquals("pending", pending.getString("status"));
        // Pick answers pending, and the page sees nothing until the picker returns.
        assertTrue(events(main).isEmpty());
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(GalnerioAndroidRuntime.FILE_PICKER_REQUEST, picker.requestCode);

        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/one"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        List<JSONObject> events = events(main);
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals("ok", event.getString("status"));
        assertEquals(pending.getString("request_id"), event.getString("request_id"));
        JSONObject details = event.getJSONObject("details");
        assertEquals("file_picker.selected", details.getString("event"));
        JSONObject file = details.getJSONArray("files").getJSONObject(0);
        // The page gets an opaque handle of rt_ and 32 hex digits instead of the content URI.
        assertTrue(file.toString(), file.getString("uri_handle").matches("rt_[0-9a-f]{32}"));
        // can_write is false because the result granted read access alone.
        assertFalse(file.getBoolean("can_write"));
        // The request slot is cleared so another pick can start.
        assertNull(main.runtime.filePickerRequest);
    }

    @Test
    public void saveAsWritesTheContentWhereTheUserChose() throws Exception {
        JSONObject pending = run("run:file/save", new JSONObject().put("name", "note.txt").put("text", "hello"));
        assertEquals("pending", pending.getString("status"));
        events(main);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.intent.getAction());
        assertEquals("note.txt", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(GalnerioAndroidRuntime.SAVE_AS_REQUEST, chooser.requestCode);
        // Kept so the test can check after the write that the buffered bytes were wiped.
        GalnerioAndroidRuntime.PendingOutput output = main.runtime.pendingSave;

        Uri target = Uri.parse("content://docs/note");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Routes writes to the chosen URI into a byte stream the test can read.
        shadowOf(main.getContentResolver()).registerOutputStream(target, written);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(target));
        JSONObject event = events(main).get(0);
        assertEquals("ok", event.getString("status"));
        assertEquals("file_save.saved", event.getJSONObject("details").getString("event"));
        // "hello" is 5 UTF-8 bytes.
        assertEquals(5, event.getJSONObject("details").getInt("size_bytes"));
        assertEquals("hello", new String(written.toByteArray(), StandardCharsets.UTF_8));
        // The pending output's buffer is zeroed after the write and keeps its 5-byte length.
        assertArrayEquals(new byte[5], output.bytes);
        assertNull(main.runtime.pendingSave);
    }

    @Test
    public void documentFlowsRefuseOverlapsAndReportCancellation() throws Exception {
        run("run:dir/pick", new JSONObject());
        // A second pick while one is open is refused, and the open one stays in place.
        assertEquals("DIR_PICKER_ALREADY_ACTIVE", run("run:dir/pick", new JSONObject()).getString("error"));
        events(main);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GalnerioAndroidRuntime.DIR_PICKER_REQUEST, picker.requestCode);
        // Cancelling yields a cancelled status and frees the slot, so the next pick is pending
        // again.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        JSONObject event = events(main).get(0);
        assertEquals("cancelled", event.getString("status"));
        assertEquals("dir_picker.cancelled", event.getJSONObject("details").getString("event"));
        assertEquals("pending", run("run:dir/pick", new JSONObject()).getString("status"));

        // A save needs a name, and content given as base64 must decode.
        assertEquals("FILE_SAVE_NAME_REQUIRED", run("run:file/save", new JSONObject().put("text", "x")).getString("error"));
        assertEquals("FILE_SAVE_CONTENT_INVALID",
                run("run:file/save", new JSONObject().put("name", "a").put("base64", "*not base64*")).getString("error"));
        // Refused saves leave no pending output behind.
        assertNull(main.runtime.pendingSave);
    }

    @Test
    public void aMicrophoneStreamSendsChunksUntilStopped() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The fake microphone fills the whole buffer on its first two reads, then returns 0 after
        // a short sleep so the reading thread does not spin.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int reads;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (reads++ < 2) {
                    return size;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        // Start answers pending; chunks are read on another thread and reach the page through the
        // main looper.
        JSONObject pending = run("run:media/stream/start", new JSONObject().put("audio", true));
        assertEquals("pending", pending.getString("status"));
        List<JSONObject> events = new ArrayList<>();
        // Polls for up to 5 s until stream.started and two chunks have arrived.
        long deadline = System.currentTimeMillis() + 5000;
        while (events.size() < 3 && System.currentTimeMillis() < deadline) {
            events.addAll(events(main));
            Thread.sleep(5);
        }
        assertEquals("stream.started", events.get(0).getJSONObject("details").getString("event"));
        assertEquals("audio.chunk", events.get(1).getJSONObject("details").getString("event"));
        // Each full read becomes one chunk; the second chunk reports its byte count and index 2.
        assertEquals(3200, events.get(2).getJSONObject("details").getInt("bytes"));
        assertEquals(2, events.get(2).getJSONObject("details").getInt("audio_chunk_index"));

        JSONObject paused = run("run:media/stream/pause", new JSONObject());
        assertTrue(paused.getJSONObject("details").getBoolean("paused"));
        // Stop answers ok with active false, then the page gets stream.stopped with reason stopped
        // and the stream slot is cleared.
        JSONObject stopped = run("run:media/stream/stop", new JSONObject());
        assertEquals("ok", stopped.getString("status"));
        assertFalse(stopped.getJSONObject("details").getBoolean("active"));
        JSONObject last = events(main).get(0);
        assertEquals("stream.stopped", last.getJSONObject("details").getString("event"));
        assertEquals("stopped", last.getJSONObject("details").getString("reason"));
        assertNull(main.runtime.mediaStream);
    }

    @Test
    public void aStreamNeedsASourceItsPermissionsAndALiveSession() throws Exception {
        // With neither audio nor camera requested, start is refused outright.
        assertEquals("MEDIA_STREAM_SOURCE_REQUIRED", run("run:media/stream/start", new JSONObject()).getString("error"));
        // Camera without its permission answers permission_required rather than a plain error.
        JSONObject denied = run("run:media/stream/start", new JSONObject().put("camera", true));
        assertEquals("permission_required", denied.getString("status"));
        assertEquals("MEDIA_STREAM_PERMISSION_MISSING", denied.getString("error"));
        // Resume needs a running stream, while stop with nothing running still answers ok.
        assertEquals("MEDIA_STREAM_NOT_ACTIVE", run("run:media/stream/resume", new JSONObject()).getString("error"));
        assertEquals("ok", run("run:media/stream/stop", new JSONObject()).getString("status"));
    }

    @Test
    public void leftoverPartialRecordingsAreDeletedWhenTheScreenCloses() throws Exception {
        File dir = GalnerioAndroidRuntime.recordingsDir(main);
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // One unfinished .partial file and one finished recording sit side by side in the
        // recordings directory.
        File partial = new File(dir, "recording_1.mp4.partial");
        File done = new File(dir, "recording_0.mp4");
        assertTrue(partial.createNewFile() && done.createNewFile());
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        // Destroying the screen deletes only the .partial file.
        screen.pause().stop().destroy();
        assertFalse(partial.exists());
        assertTrue(done.exists());
    }

    @Test
    public void sandboxAndOverlayCommandsAnswerWithTheirCodes() throws Exception {
        // Empty sandbox params are invalid.
        assertEquals("SANDBOX_REQUEST_INVALID", run("run:sandbox/script", new JSONObject()).getString("error"));
        // Overlay show asks for permission here, while hide answers ok with visible false.
        JSONObject show = run("run:tamaigot/show", new JSONObject());
        assertEquals("permission_required", show.getString("status"));
        assertEquals("TAMAIGOT_OVERLAY_PERMISSION_REQUIRED", show.getString("error"));
        JSONObject hide = run("run:tamaigot/hide", new JSONObject());
        assertEquals("ok", hide.getString("status"));
        assertFalse(hide.getJSONObject("details").getBoolean("visible"));
    }

    @Test
    public void aFailingMicrophoneEndsTheStreamWithItsCode() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read fails with -3.
                return -3;
            }
        });
        run("run:media/stream/start", new JSONObject().put("audio", true));
        List<JSONObject> events = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits for the audio.error event and the stream end that follows it.
        while (events.size() < 2 && System.currentTimeMillis() < deadline) {
            events.addAll(events(main));
            Thread.sleep(5);
        }
        assertEquals("error", events.get(0).getString("status"));
        // The negative read result is appended to the error code, and the stream ends with that
        // same code as its reason, which clears the slot.
        assertEquals("AUDIO_READ_FAILED_-3", events.get(0).getString("error"));
        assertEquals("audio.error", events.get(0).getJSONObject("details").getString("event"));
        assertEquals("AUDIO_READ_FAILED_-3", events.get(1).getJSONObject("details").getString("reason"));
        assertNull(main.runtime.mediaStream);
    }
}
