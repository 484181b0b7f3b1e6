/*
 * Listens to the default accelerometer and calls onShake when the total acceleration, measured in
 * multiples of Earth gravity, reaches a threshold, at most once per cooldown window. start
 * registers at UI rate only when not already listening and only if the device has an
 * accelerometer; stop unregisters. The listening flag makes repeated start or stop calls do
 * nothing.
 */
package com.talbera.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * 摇一摇：合加速度（以 g 计）超过阈值时触发，带冷却时间。
 */
class ShakeDetector(
    context: Context,
    private val onShake: () -> Unit,
) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var lastShakeAt = 0L
    private var listening = false

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val ax = event.values[0] / SensorManager.GRAVITY_EARTH
        val ay = event.values[1] / SensorManager.GRAVITY_EARTH
        val az = event.values[2] / SensorManager.GRAVITY_EARTH
        val gForceSquared = ax * ax + ay * ay + az * az
        // A device at rest reads about 1 g because gravity is included; components of 2, 1.5 and 1
        // g give sqrt(7.25), about 2.69, which is just under the 2.7 threshold.
        val gForce = sqrt(gForceSquared)

        if (gForce < SHAKE_THRESHOLD) return

        val now = System.currentTimeMillis()
        // Uses wall-clock time; because lastShakeAt starts at 0, the first shake passes this
        // check.
        if (now - lastShakeAt < SHAKE_COOLDOWN_MS) return
        lastShakeAt = now
        onShake()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    fun start() {
        if (listening || accelerometer == null) return
        sensorManager.registerListener(
            this,
            accelerometer,
            SensorManager.SENSOR_DELAY_UI,
        )
        listening = true
    }

    fun stop() {
        if (!listening) return
        sensorManager.unregisterListener(this)
        listening = false
    }

    companion object {
        private const val SHAKE_THRESHOLD = 2.7f
        private const val SHAKE_COOLDOWN_MS = 800L
    }
}
