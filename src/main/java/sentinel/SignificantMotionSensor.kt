package sentinel

import support.ErrorReporter
import common.ResultFailure
import common.ResultUtils
import common.UnitValue
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import com.galnerio.client.input.GalnerioAlwaysArmedService

/**
 * Arms the one-shot significant-motion trigger and cancels it, reporting to onTriggered once per
 * arming.
 */
internal class SignificantMotionSensor(
    service: GalnerioAlwaysArmedService,
    private val onError: StrategyErrorHandler,
    private val onTriggered: ConfidenceReporter
) : ValueCallback2 {
    private val sensorManager =
        service.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    @Volatile
    private var cancelled = false

    override fun isReady(): Boolean = true

    override fun getFirst(): Any? {
        // No listener means nothing is armed, or the trigger already fired and disarmed itself, so
        // cancelling is a no-op.
        val listener = triggerListener ?: return UnitValue
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            ?: return ErrorReporter.createFailure(IllegalStateException("SIGNIFICANT_MOTION_SENSOR_UNAVAILABLE"))

        return try {
            // A false result after the trigger fired is expected, since the sensor disarms on
            // firing; only an unexplained false is an error.
            if (!sensorManager.cancelTriggerSensor(listener, sensor) && !cancelled) {
                throw IllegalStateException("SIGNIFICANT_MOTION_CANCELLATION_FAILED")
            }
            UnitValue
        } catch (error: Throwable) {
            ErrorReporter.createFailure(error)
        }.also { result ->
            if (result !is ResultFailure) {
                // Only a successful cancel forgets the listener, so a failed cancel can be
                // retried.
                triggerListener = null
                cancelled = false
            }
        }
    }

    override fun getSecond(): Any? {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            ?: return ErrorReporter.createFailure(IllegalStateException("SIGNIFICANT_MOTION_SENSOR_UNAVAILABLE"))

        val listener = SignificantMotionListener(this)
        cancelled = false
        // Stored before the request, so a trigger firing right after registration finds it.
        triggerListener = listener

        return try {
            if (!sensorManager.requestTriggerSensor(listener, sensor)) {
                throw IllegalStateException("SIGNIFICANT_MOTION_REGISTRATION_FAILED")
            }
            UnitValue
        } catch (error: Throwable) {
            ErrorReporter.createFailure(error)
        }.also { result ->
            if (ResultUtils.exceptionOrNull(result) != null) {
                // On failed registration nothing is armed, so the listener is dropped.
                triggerListener = null
            }
        }
    }

    private class SignificantMotionListener(
        private val owner: SignificantMotionSensor
    ) : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent?) {
            // Set first so a concurrent cancel that gets false is not treated as a failure.
            owner.cancelled = true
            owner.triggerListener = null
            owner.onTriggered.invoke(UnitValue)
        }
    }

    private var triggerListener: TriggerEventListener? = null
}
