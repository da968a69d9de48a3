/*
 * Tests the overlay's microphone stream, driven through the same page-message path the overlay
 * page uses. Opening the ear sends a JSON header, then a binary float32 payload. The next block
 * waits until the page acknowledges that exact generation and sequence. Blocks captured in the
 * meantime are dropped in favour of the newest, and the next header carries reset. A failed
 * delivery closes the ear by itself, and each reopen starts a new generation.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import host.ShadowWebViewCompat;

/** The ear: the page opens the microphone and gets numbered float32 packets, one in flight. */
@RunWith(RobolectricTestRunner.class)
public class TamaigotEarTest {

    /** A microphone that hears a steady half-scale tone, a block every few milliseconds. */
    static void microphone() {
        // Every read fills the whole request with one constant sample and sleeps about 3 ms. This
        // gives the capture thread a steady, paced stream, so blocks pile up while an
        // acknowledgement is pending.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 16384);
                try {
                    Thread.sleep(3L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so a stop request to the capture thread is not
                    // lost.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void quiet() {
        // Clears the audio source so a later test does not inherit this fake microphone.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Builds a one-way "tell" command; the page sends these to open and close the ear.
     */
    static JSONObject tell(String text) throws Exception {
        return new JSONObject().put("kind", "tell").put("text", text);
    }

    @Test
    public void theEarStreamsNumberedPacketsThatThePageAcknowledges() throws Exception {
        microphone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GalnerioTamaigotOverlayService service = TamaigotHouseTest.overlay();
        // Waits for two replies: the header string and the binary payload of the first block.
        ShadowWebViewCompat.PageReplies ear = TamaigotHouseTest.page(service, tell("ear:open"), 2);
        assertEquals(2, ear.messages.size());
        JSONObject header = new JSONObject((String) ear.messages.get(0));
        assertEquals("ear", header.getString("kind"));
        assertEquals(48000, header.getInt("rate"));
        assertEquals(1L, header.getLong("generation"));
        assertEquals(1L, header.getLong("sequence"));
        assertFalse(header.getBoolean("reset"));
        // A sample of 16384 out of a 32768 full scale becomes 0.5f. 4096 bytes hold 1024
        // little-endian floats.
        ByteBuffer payload = ByteBuffer.wrap((byte[]) ear.messages.get(1)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4096, payload.capacity());
        assertEquals(0.5f, payload.getFloat(0), 0f);

        // Nothing more comes until the page acknowledges; then the newest queued block follows.
        Thread.sleep(40L);
        // After 40 ms of capture, still only two messages, which proves that only one packet is in
        // flight before an acknowledgement.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ear.messages.size());
        TamaigotHouseTest.page(service, new JSONObject().put("kind", "ear_received").put("generation", 1).put("sequence", 1), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ear.messages.size());
        JSONObject next = new JSONObject((String) ear.messages.get(2));
        // Blocks captured while waiting were skipped, so the next sequence jumps past 2 and reset
        // tells the page there is a gap.
        assertTrue(next.getLong("sequence") > 2L);
        assertTrue(next.getBoolean("reset"));

        TamaigotHouseTest.page(service, tell("ear:close"), 0);
        assertNull(service.ear);
        assertNull(service.audioDelivery);
    }

    @Test
    public void theEarNeedsTheMicrophoneGrantAndDropsItselfWhenDeliveryFails() throws Exception {
        microphone();
        GalnerioTamaigotOverlayService service = TamaigotHouseTest.overlay();
        // Without the RECORD_AUDIO grant, opening sends nothing and leaves no ear.
        ShadowWebViewCompat.PageReplies deaf = TamaigotHouseTest.page(service, tell("ear:open"), 0);
        assertNull(service.ear);
        assertTrue(deaf.messages.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A page whose reply channel refuses binary messages: the header goes, the payload fails.
        final int[] headers = new int[1];
        // Strings are counted, while binary posts throw. This fails the payload right after the
        // header has gone out.
        JavaScriptReplyProxy refusing = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                headers[0]++;
            }

            @Override
            public void postMessage(byte[] message) {
                throw new IllegalStateException("closed");
            }
        };
        new WebMessageRouter(1, service).onPostMessage(service.webView, new WebMessageCompat(tell("ear:open").toString()),
                Uri.parse(GalnerioTamaigotOverlayService.PAGE_ORIGIN), true, refusing);
        assertNotNull(service.ear);
        long deadline = System.currentTimeMillis() + 5000L;
        // Polls for up to 5 s, idling the main looper, until the failed delivery clears the ear.
        while (service.ear != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(2L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(service.ear);
        // Exactly one header means the ear stopped after the first failed payload rather than
        // retrying.
        assertEquals(1, headers[0]);

        // A new generation opens afresh; acknowledgements of another generation or sequence are ignored.
        ShadowWebViewCompat.PageReplies ear = TamaigotHouseTest.page(service, tell("ear:open"), 2);
        // The generation counter persists on the service, so this reopen is generation 2.
        assertEquals(2L, new JSONObject((String) ear.messages.get(0)).getLong("generation"));
        TamaigotHouseTest.page(service, new JSONObject().put("kind", "ear_received").put("generation", 1).put("sequence", 1), 0);
        TamaigotHouseTest.page(service, new JSONObject().put("kind", "ear_received").put("generation", 2).put("sequence", 7), 0);
        Thread.sleep(20L);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the old-generation ack nor the unknown sequence released a packet, so only the
        // first header and payload are present.
        assertEquals(2, ear.messages.size());
        service.onDestroy();
        assertNull(service.ear);
    }
}
