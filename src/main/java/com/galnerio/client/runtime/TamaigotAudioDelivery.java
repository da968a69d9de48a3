/*
 * Holds the state of one audio delivery stream: a lock, pending and queued packet slots, and a
 * closed flag. SwitchedCall passes a packet to onDeliver only while the stream is open and the
 * packet is the same object as pendingPacket, and closes the stream if onDeliver throws.
 */
package com.galnerio.client.runtime;

public final class TamaigotAudioDelivery {

    public final CallbackDispatcher sink;

    public final TamaigotAudioPacketPoster onDeliver;

    public final TamaigotEarReleaseScheduler onClose;

    public final Object lock = new Object();
    public long lastSequence;

    public TamaigotAudioPacket pendingPacket;

    public TamaigotAudioPacket queuedPacket;
    public boolean closed;

    public TamaigotAudioDelivery(CallbackDispatcher byteCallback, TamaigotAudioPacketPoster onDeliver, TamaigotEarReleaseScheduler onClose) {
        this.sink = byteCallback;
        this.onDeliver = onDeliver;
        this.onClose = onClose;
    }

    public final void close() {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.pendingPacket = null;
            this.queuedPacket = null;
        }
        // The first close clears both slots under the lock, so any scheduled delivery becomes a
        // no-op; later calls return early, so onClose runs once, outside the lock.
        this.onClose.invoke();
    }
}
