/*
 * Sizes and positions a square box. tryGrow derives a target from baseline with a floor of 160 and
 * raises capacity at once when the target exceeds it, but lowers it only after a shrink condition
 * has held for 30000 ms of currentTime; computeOffsets places the box's top-left corner around the
 * screen center, shifted by drift.
 */
package com.galnerio.client.runtime;

import kotlin.math.MathKt;

public final class TamaigotBodyBox {
    public int capacity;
    public int baseline;
    public long lowSince;

    public final int[] computeOffsets(TamaigotDrift drift, int screenWidth, int screenHeight) {
        // Example: width 1080 and capacity 233 give mobility 423.5, so drift.currentX 0 puts x at
        // round(423.5) = 424 and 1 puts it at 847, flush with the right edge.
        double mobility = Math.max(0.0, (screenWidth - this.capacity) / 2.0);
        double mobilityY = Math.max(0.0, (screenHeight - this.capacity) / 2.0);
        return new int[]{
                MathKt.roundToInt(drift.currentX * mobility + screenWidth / 2.0 - this.capacity / 2.0),
                MathKt.roundToInt(drift.currentY * mobilityY + screenHeight / 2.0 - this.capacity / 2.0)
        };
    }

    /** Grows at once when needed; shrinks only after staying well below capacity for 30 s. */
    public final boolean tryGrow(long currentTime) {
        // Example: baseline 100 is raised to 160, giving round(179.2) = 179 and a grown capacity
        // of round(232.7) = 233; from capacity 0 the box grows to 233.
        int newCapacity = MathKt.roundToInt(Math.max(this.baseline, 160) * 1.12);
        int grownCapacity = MathKt.roundToInt(newCapacity * 1.3);
        if (newCapacity > this.capacity) {
            this.capacity = grownCapacity;
            this.lowSince = 0L;
            return true;
        }
        // A shrink is only considered while the grown size is under 60 % of capacity; otherwise
        // the low timer is reset.
        if (grownCapacity >= this.capacity * 0.6) {
            this.lowSince = 0L;
            return false;
        }
        if (this.lowSince == 0L) {
            this.lowSince = currentTime;
            return false;
        }
        if (currentTime - this.lowSince < 30000L) {
            return false;
        }
        this.capacity = grownCapacity;
        this.lowSince = 0L;
        return true;
    }

    public static final class Companion {}
}
