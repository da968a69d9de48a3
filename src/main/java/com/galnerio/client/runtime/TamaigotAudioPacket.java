/*
 * Holds one audio chunk with its bytes, a sequence number and a reset flag in final fields, with
 * value-style equals, hashCode and toString.
 */
package com.galnerio.client.runtime;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class TamaigotAudioPacket {

    public final byte[] bytes;
    public final long sequence;
    public final boolean reset;

    public TamaigotAudioPacket(byte[] bytes, long sequence, boolean reset) {
        this.bytes = bytes;
        this.sequence = sequence;
        this.reset = reset;
    }

    @Override
    public final int hashCode() {
        // The array is hashed by content and folded with the sequence, each step multiplied by 31;
        // Boolean.hashCode adds 1231 for true and 1237 for false.
        return Boolean.hashCode(this.reset) + (Arrays.hashCode(this.bytes) * 31 + Long.hashCode(this.sequence)) * 31;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TamaigotAudioPacket)) {
            return false;
        }
        TamaigotAudioPacket packet = (TamaigotAudioPacket) other;
        return Intrinsics.areEqual(this.bytes, packet.bytes) && this.sequence == packet.sequence && this.reset == packet.reset;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints every byte, so the string grows with the packet size.
        return "TamaigotAudioPacket(bytes=" + Arrays.toString(this.bytes) + ", sequence=" + this.sequence + ", reset=" + this.reset + ")";
    }
}
