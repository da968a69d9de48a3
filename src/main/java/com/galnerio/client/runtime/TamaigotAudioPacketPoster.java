/*
 * Sends one audio packet to a WebView page through a JavaScriptReplyProxy as two messages: a JSON
 * header, then the raw bytes. A packet is dropped unless the service still has an ear whose
 * generation matches the one captured at construction, so packets from a replaced or released ear
 * never reach the page.
 */
package com.galnerio.client.runtime;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class TamaigotAudioPacketPoster implements Function1 {
    public final GalnerioTamaigotOverlayService service;
    /**
     * The ear generation this poster was created for; it is also echoed in each header.
     */
    public final long generation;
    public final JavaScriptReplyProxy replyProxy;
    /**
     * A shared IntRef whose element is read for every packet as the header's rate, so a change
     * made through the same reference applies to later packets.
     */
    public final Ref.IntRef config;

    public TamaigotAudioPacketPoster(GalnerioTamaigotOverlayService service, long generation, JavaScriptReplyProxy replyProxy, Ref.IntRef config) {
        this.service = service;
        this.generation = generation;
        this.replyProxy = replyProxy;
        this.config = config;
    }

    @Override
    public Object invoke(Object packet) {
        try {
            TamaigotAudioPacket audioPacket = (TamaigotAudioPacket) packet;
            GalnerioTamaigotOverlayService service = this.service;
            if (service.ear != null) {
                long current = service.earGeneration;
                long generation = this.generation;
                if (current == generation) {
                    String header = new JSONObject().put("kind", "ear").put("rate", config.element).put("generation", generation)
                            .put("sequence", audioPacket.sequence).put("reset", audioPacket.reset).toString();
                    JavaScriptReplyProxy replyProxy = this.replyProxy;
                    // The header always goes out before its bytes.
                    replyProxy.postMessage(header);
                    byte[] payload = audioPacket.bytes;
                    Objects.requireNonNull(payload, "ArrayBuffer must be non-null");
                    // Sending bytes needs the WEB_MESSAGE_ARRAY_BUFFER WebView feature; without it
                    // this throws after the header has already been sent.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    replyProxy.postMessage(payload);
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
