package com.valsara.geotrack.maps.widgets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.sqrt

/**
 * Smooths an angle in degrees toward currentAngle with a damped spring, stepping every dt ms.
 * onNewValue is called on the main thread: its caller turns the map and the compass view.
 */
class AngleCriticalFilter(period: Double, dt: Long, private val onNewValue: (AngleCriticalFilter, Double) -> Unit) {
    private val timeStep: Double

    private val omega2: Double
    private val damping: Double

    /**
     * NaN means no value yet; the first non-NaN currentAngle seeds it.
     */
    private var filteredAngle = Float.NaN.toDouble()
    private var angularVelocity = 0.0

    /**
     * Written by callers and read by the coroutine. NaN pauses the filter and clears filteredAngle
     * so the next value reseeds it; other values wrap into [0, 360), e.g. -30 becomes 330.
     */
    @Volatile
    var currentAngle: Double = 0.0
        set(value) { if (value.isNaN()) { field = value; filteredAngle = value } else { field = wrapValue(value, 0.0, 360.0, 360.0) } }

    private var job: Job? = null

    init {
        if (!(period > 0)) {
            throw IllegalArgumentException("The filter period should be >0")
        }
        if (dt <= 0) {
            throw IllegalArgumentException("The filter dt value should be >0")
        }

        // timeStep is dt in seconds, so period is in seconds too. Period 2 gives omega ≈ 3.14,
        // omega2 ≈ 9.87 and damping ≈ 4.71.
        val omega = 2 * Math.PI / period
        timeStep =  dt.toDouble() / 1000
        omega2 = omega * omega
        damping = 1.5 * sqrt(omega2)
    }

    companion object {
        /**
         * \brief Converts an angle value to loop over the interval min/max
         * @param value Input value to convert
         * @param min Minimum of the interval where the value needs to be
         * @param max Maximum of the interval where the value needs to be
         * @param interval Interval to be added or removed to 'value' in order to bring it
         * into range [min, max)
         * @return Value in range [min, max)
         *
         *
         * Example:
         * value = 710; min = 0; max = 360; interval = 360
         * value will be modified from 710 to 350
         */
        private fun wrapValue(
            value: Double,
            min: Double,
            max: Double,
            interval: Double
        ): Double {
            if(interval > 0) {
                var modifiedValue = value
                while (modifiedValue < min) modifiedValue += interval
                while (modifiedValue >= max) modifiedValue -= interval
                return modifiedValue
            } else {
                throw IllegalArgumentException("Interval should be >0. $interval is not valid")
            }
        }
    }

    fun start(theta0: Double = Float.NaN.toDouble(), velocity0: Double = 0.0) {
        // A call while running does nothing, including ignoring theta0.
        if(job == null) {
            filteredAngle = if (theta0.isNaN()) { theta0 } else { wrapValue(theta0, 0.0, 360.0, 360.0) }
            val dt = (1000 * timeStep).toLong()
            job = GlobalScope.launch(Dispatchers.Main) {
                delay(dt)

                while (isActive) {
                    val currentAngle = this@AngleCriticalFilter.currentAngle

                    // A NaN angle skips the step but keeps angularVelocity.
                    if (!currentAngle.isNaN()) {
                        if (filteredAngle.isNaN()) {
                            filteredAngle = currentAngle
                        }

                        // Shortest signed turn in [-180, 180). With current 10 and filtered 350,
                        // -340 wraps to 20, so the filter crosses 0 instead of turning back 340°.
                        val filteredAngleDiff =
                            wrapValue(currentAngle - filteredAngle, -180.0, 180.0, 360.0)

                        // Damped spring towards currentAngle: a = omega^2 * x - damping * v
                        val angularAcceleration =
                            (omega2 * filteredAngleDiff) - (damping * angularVelocity)

                        angularVelocity += angularAcceleration * timeStep
                        // Uses the already updated velocity.
                        filteredAngle += angularVelocity * timeStep

                        // Keep filteredAngle within [0, 360)
                        filteredAngle = wrapValue(filteredAngle, 0.0, 360.0, 360.0)

                        onNewValue(this@AngleCriticalFilter, filteredAngle.toDouble())
                    }

                    delay(dt)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        // Clearing job lets start() launch again; angularVelocity carries over.
        job = null
    }
}
