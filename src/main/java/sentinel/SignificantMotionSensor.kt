/*
 * Arms the platform significant-motion trigger sensor and reports through onTriggered when it
 * fires. start builds a fresh nested listener, stores it in triggerListener and requests the
 * trigger; stop cancels that request. When the trigger fires, the listener sets fired, clears
 * triggerListener and calls onTriggered with Unit, so start must be called again to re-arm. Errors
 * are returned as Record.failure values rather than thrown.
 */
package sentinel

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import com.galnerio.client.input.GalnerioAlwaysArmedService

internal class SignificantMotionSensor(
    service: GalnerioAlwaysArmedService,
    private val onError: StrategyErrorHandler,
    private val onTriggered: ConfidenceReporter
) : Record {
    private val sensorManager =
        service.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Set from the trigger callback and read in stop and start.
     */
    @Volatile
    private var fired = false

    override fun isReady(): Boolean = true

    override fun stop(): Any? {
        // When nothing is armed (never started, already fired, or already stopped), stop succeeds
        // at once.
        val listener = triggerListener ?: return Unit
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            ?: return Record.failure(IllegalStateException("SIGNIFICANT_MOTION_SENSOR_UNAVAILABLE"))

        return try {
            // A false result from cancel is accepted if the trigger has already fired.
            if (!sensorManager.cancelTriggerSensor(listener, sensor) && !fired) {
                throw IllegalStateException("SIGNIFICANT_MOTION_CANCELLATION_FAILED")
            }
            Unit
        } catch (error: Throwable) {
            Record.failure(error)
        }.also { result ->
            if (Record.exceptionOrNull(result) == null) {
                triggerListener = null
                fired = false
            }
        }
    }

    override fun start(): Any? {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            ?: return Record.failure(IllegalStateException("SIGNIFICANT_MOTION_SENSOR_UNAVAILABLE"))

        val listener = SignificantMotionListener(this)
        // State is set before the request so that a trigger arriving immediately finds it in
        // place.
        fired = false
        triggerListener = listener

        return try {
            if (!sensorManager.requestTriggerSensor(listener, sensor)) {
                throw IllegalStateException("SIGNIFICANT_MOTION_REGISTRATION_FAILED")
            }
            Unit
        } catch (error: Throwable) {
            Record.failure(error)
        }.also { result ->
            if (Record.exceptionOrNull(result) != null) {
                // Clearing the listener on failure makes a later stop return early.
                triggerListener = null
            }
        }
    }

    private class SignificantMotionListener(
        private val owner: SignificantMotionSensor
    ) : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent?) {
            owner.fired = true
            owner.triggerListener = null
            owner.onTriggered.invoke(Unit)
        }
    }

    /**
     * The currently armed listener; null before start, after firing, after a successful stop, or
     * after a failed start.
     */
    private var triggerListener: TriggerEventListener? = null
}
