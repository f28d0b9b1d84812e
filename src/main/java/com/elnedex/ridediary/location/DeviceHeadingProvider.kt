/*
 * Chooses a heading for the map: at 2 m/s or more the GPS bearing, otherwise the rotation-vector
 * compass shifted by an offset learned from earlier GPS bearings. start registers a listener that
 * normalizes each reading, keeps it in lastHeading and forwards it. learnOffset needs at least one
 * reading first, and displayHeadingWithOffset applies the offset before making the speed choice.
 */
package com.elnedex.ridediary.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location

/** Speed (m/s) above which the GPS course is trusted over the compass. */
private const val MIN_COURSE_SPEED_MPS = 2f

/** The GPS course while moving, otherwise the compass heading; null when neither is known. */
fun effectiveDisplayHeading(location: Location?, deviceHeading: Float?): Float? {
    // Example: a bearing of 90 at 1.5 m/s returns the compass value, while at 2.0 m/s it returns
    // 90.
    if (location != null && location.hasBearing() && location.hasSpeed() && location.speed >= MIN_COURSE_SPEED_MPS) {
        return location.bearing
    }
    return deviceHeading
}

/**
 * Compass heading of the phone (degrees from north, 0 until 360) from the rotation-vector sensor.
 * While riding, the GPS course teaches an offset between the phone's pointing and the direction of
 * travel (a phone mounted askew), which is applied to the compass once the bike slows down.
 */
class DeviceHeadingProvider(context: Context) {
    /**
     * getSystemService may return null, so every sensor call below is null-safe.
     */
    private val sensorManager = context.applicationContext.getSystemService(SensorManager::class.java)
    private var onHeading: ((Float) -> Unit)? = null
    private var lastHeading: Float? = null
    private var offsetDegrees = 0f

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val rotation = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(rotation, event.values)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotation, orientation)
            // The azimuth in radians, from -π to π, becomes degrees, and normalize turns -90 into
            // 270.
            val heading = normalize(Math.toDegrees(orientation[0].toDouble()).toFloat())
            lastHeading = heading
            onHeading?.invoke(heading)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun start(onHeading: (Float) -> Unit) {
        // Stopping first keeps a repeated start from registering the listener twice.
        stop()
        this.onHeading = onHeading
        // Without a rotation-vector sensor the callback is stored but never called.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensorManager?.unregisterListener(listener)
        onHeading = null
    }

    fun learnOffset(location: Location) {
        val heading = lastHeading ?: return
        if (location.hasBearing() && location.hasSpeed() && location.speed >= MIN_COURSE_SPEED_MPS) {
            // Example: a bearing of 10 and a compass reading of 350 give normalize(-340) = 20.
            offsetDegrees = normalize(location.bearing - heading)
        }
    }

    fun displayHeadingWithOffset(location: Location, deviceHeading: Float?): Float? =
        effectiveDisplayHeading(location, deviceHeading?.let { normalize(it + offsetDegrees) })

    private fun normalize(degrees: Float): Float = ((degrees % 360f) + 360f) % 360f
}
