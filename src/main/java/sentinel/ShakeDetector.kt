/*
 * Listens to one device sensor type and turns each accepted reading into a single magnitude, which
 * it forwards to onMagnitude at most once per 100 ms. In ABSOLUTE mode the magnitude is the
 * largest absolute axis value; in DELTA mode it is the summed per-axis change since the last
 * forwarded reading. start registers the listener at game rate and then arms the detector; stop
 * disarms it, wipes the stored reading and unregisters. Failures in start and stop are returned as
 * Record.failure values rather than thrown. A failure inside the callback disarms the detector and
 * is reported once through onError.
 */
package sentinel

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.galnerio.client.input.GalnerioAlwaysArmedService
import java.util.Arrays

internal class ShakeDetector(
    service: GalnerioAlwaysArmedService,
    private val sensorType: Int,
    private val mode: UpdateMode,
    private val onError: StrategyErrorHandler,
    private val onMagnitude: ScoreForwarder
) : Record, SensorEventListener {
    private val sensorManager =
        service.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Written by stop/start and read in onSensorChanged, which may run on another thread.
     */
    @Volatile
    private var active = false
    /**
     * Wall-clock time in ms of the last forwarded reading; 0 means none yet, so the first event
     * after start always passes the 100 ms gate.
     */
    private var lastEventTime = 0L
    /**
     * Copy of the last forwarded reading, used only by DELTA; null until the first forwarded event
     * after start.
     */
    private var lastValues: FloatArray? = null

    override fun isReady(): Boolean = true

    override fun stop(): Any? {
        // Cleared first so callbacks arriving while unregistering return early.
        active = false
        val values = lastValues
        lastValues = null
        lastEventTime = 0L
        // The old reading is zero-filled before it is dropped.
        values?.let { Arrays.fill(it, 0f) }
        return try {
            sensorManager.unregisterListener(this)
            Unit
        } catch (error: Throwable) {
            Record.failure(error)
        }
    }

    override fun start(): Any? {
        val sensor = sensorManager.getDefaultSensor(sensorType)
            ?: return Record.failure(IllegalStateException("SENTINEL_SENSOR_UNAVAILABLE"))
        return try {
            // Events delivered between registration and active being set are ignored by the active
            // check.
            if (!sensorManager.registerListener(
                    this,
                    sensor,
                    SensorManager.SENSOR_DELAY_GAME
                )
            ) {
                throw IllegalStateException("SENTINEL_SENSOR_REGISTRATION_FAILED")
            }
            lastValues = null
            lastEventTime = 0L
            active = true
            Unit
        } catch (error: Throwable) {
            Record.failure(error)
        }.also { result ->
            if (Record.exceptionOrNull(result) != null) {
                // On any failure, including a throw from registerListener, the detector is left
                // disarmed so no callback acts.
                active = false
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active) {
            return
        }

        try {
            val now = System.currentTimeMillis()
            // Readings within 100 ms of the last forwarded one are dropped without touching
            // lastValues, so DELTA compares against the last forwarded reading. For example, after
            // one at 1000, a reading at 1050 is skipped and one at 1100 passes.
            if (now - lastEventTime < 100L) {
                return
            }

            // ABSOLUTE takes the largest absolute axis, e.g. (1, -2, 9.8) gives 9.8.
            val magnitude = when (mode) {
                UpdateMode.ABSOLUTE -> {
                    var current = 0f
                    for (index in event.values.indices) {
                        current = maxOf(current, kotlin.math.abs(event.values[index]))
                    }
                    current
                }

                // DELTA sums per-axis change from the previous reading, e.g. (0, 0, 9.8) then
                // (1, -2, 9.8) gives 3. The first reading gives 0.
                UpdateMode.DELTA -> {
                    val previous = lastValues
                    if (previous == null) {
                        0f
                    } else {
                        var total = 0f
                        for (axisIndex in event.values.indices) {
                            val previousValue =
                                previous.getOrElse(axisIndex) { 0f }
                            total += kotlin.math.abs(event.values[axisIndex] - previousValue)
                        }
                        total
                    }
                }
            }

            lastValues?.let { Arrays.fill(it, 0f) }
            // A copy is kept rather than the event's own array, and the old copy is zeroed first.
            lastValues = Arrays.copyOf(event.values, event.values.size)
            lastEventTime = now
            onMagnitude.invoke(magnitude.toDouble())
        } catch (error: Throwable) {
            // Only the first failure while armed is reported; later events return early until
            // start is called again.
            if (active) {
                active = false
                onError.invoke(IllegalStateException("SENTINEL_SENSOR_CALLBACK_FAILED", error))
            }
        }
    }
}
