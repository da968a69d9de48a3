/*
 * Accumulates statistics from a sensor probe into Ref holders owned by the caller: a sample count,
 * the last reading and the largest delta seen. For rotation vectors the delta is the summed
 * absolute change per axis since the previous reading. For other sensors it is the largest
 * absolute value in the current reading.
 */
package com.galnerio.client.runtime

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max

internal class SensorProbeListener(
    private val sampleCount: Ref.IntRef,
    private val sensorType: String,
    private val previousValues: Ref.ObjectRef<FloatArray>,
    private val maxDelta: Ref.DoubleRef,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        sampleCount.element += 1
        // Rotation vector: summed per-axis change since the previous sample; other sensors: peak magnitude.
        val delta =
            if (sensorType == "rotation_vector") {
                // The first rotation sample has no predecessor, so it is stored with delta 0.0
                // after it has been counted. Readings (0.1, 0.2, 0.3) then (0.2, 0.1, 0.3) give
                // 0.1 + 0.1 + 0 = 0.2, and an axis missing from the previous reading counts as 0.
                val previous = previousValues.element ?: return storeSensorState(event, 0.0)
                (event.values.indices).sumOf { index ->
                    abs(event.values[index] - previous.getOrElse(index) { 0f }).toDouble()
                }
            } else {
                event.values.maxOfOrNull { value -> abs(value).toDouble() } ?: 0.0
        }
        storeSensorState(event, delta)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun storeSensorState(event: SensorEvent, delta: Double) {
        // A copy is stored so that later changes to event.values cannot alter the saved reading.
        // maxDelta only ever grows.
        previousValues.element = event.values.copyOf()
        maxDelta.element = max(maxDelta.element, delta)
    }
}
