/*
 * Takes one ambient-light reading per start call. The first sensor event is compared with the
 * threshold and passed to the callback, and then the listener unregisters itself.
 */
package com.syvonix.lib.applet.camera4

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.lang.ref.WeakReference

class LightSensor(context: Context, private val threshold: Int) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)

    /**
     * Held weakly, so a pending reading does not keep the callback alive; if the callback is
     * collected, the reading is dropped.
     */
    private var callback: WeakReference<LightCallback>? = null

    private val listener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

        override fun onSensorChanged(event: SensorEvent?) {
            event ?: return
            val value = event.values[0]
            callback?.run {
                get()?.onLightChanged(value <= threshold, value)
                clear()
            }
            sensorManager.unregisterListener(this)
        }
    }

    fun getThreshold(): Int {
        return threshold
    }

    fun start(callback: LightCallback) {
        this.callback = WeakReference(callback)
        // sampling period in microseconds
        sensorManager.registerListener(listener, lightSensor, 10000)
    }

    interface LightCallback {
        fun onLightChanged(isDark: Boolean, lux: Float)
    }

}
