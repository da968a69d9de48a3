package com.galnerio.client.runtime;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * Sends each audio packet to the page as a JSON header message followed by a binary payload
 * message.
 */
public final class TamaigotAudioPacketPoster implements Function1 {
    public final GalnerioTamaigotOverlayService service;
    public final long generation;
    public final B0.i replyProxy;
    public final i2.m_2 config;

    public TamaigotAudioPacketPoster(GalnerioTamaigotOverlayService service, long generation, B0.i replyProxy, i2.m_2 config) {
        this.service = service;
        this.generation = generation;
        this.replyProxy = replyProxy;
        this.config = config;
    }

    @Override
    public Object invoke(Object packet) {
        try {
            TamaigotAudioPacket audioPacket = (TamaigotAudioPacket) packet;
            Object obj = GalnerioTamaigotOverlayService.mimeTypes;
            i2.f_2.e("packet", audioPacket);
            GalnerioTamaigotOverlayService service = this.service;
            // Packets for a released ear or an older generation are dropped silently and still
            // return normally.
            if (service.ear != null) {
                long current = service.earGeneration;
                long generation = this.generation;
                if (current == generation) {
                    // The header carries rate, generation, sequence and reset, and always goes out
                    // before its payload.
                    String header = B.a_2.q("kind", "ear").put("rate", config.e).put("generation", generation)
                            .put("sequence", audioPacket.sequence).put("reset", audioPacket.reset).toString();
                    B0.i replyProxy = this.replyProxy;
                    replyProxy.a(header);
                    byte[] payload = audioPacket.payload;
                    // A null payload throws here, after the header has already been posted.
                    Objects.requireNonNull(payload, "ArrayBuffer must be non-null");
                    // If this check fails an exception is thrown, again after the header was sent.
                    if (!B0.o_2.a.b()) {
                        throw B0.o_2.a();
                    }
                    JsReplyProxyBoundaryInterface boundary = replyProxy.a;
                    B0.l_2 message = new B0.l_2(payload);
                    boundary.postMessageWithPayload(new B2.a_2(message));
                }
            }
            return U1.m_2.a;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
