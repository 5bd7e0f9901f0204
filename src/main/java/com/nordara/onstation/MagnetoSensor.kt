/*
 * Register it with SensorManager. lastReading stays null until the first event arrives, and
 * accuracy changes are ignored.
 */
package com.nordara.onstation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

/**
 * Keeps the latest magnetic field reading (x, y, z in microtesla).
 */
class MagnetoSensor : SensorEventListener {

    var lastReading: FloatArray? = null
        private set

    override fun onSensorChanged(event: SensorEvent) {
        // The values are cloned because the system may reuse a SensorEvent and its array for later
        // readings.
        lastReading = event.values.clone()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
