/*
 * Reports the device's compass heading while enabled by listening to the rotation-vector sensor
 * and passing each reading to onHeadingChanged as whole degrees. The DisposableEffect is keyed on
 * enabled, so turning it off or leaving composition unregisters the listener. When disabled or
 * when the device has no rotation-vector sensor, the effect sets up nothing and disposes as a
 * no-op.
 */
package com.galmelix.qrtaggame.game

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

@Composable
fun CompassHeadingEffect(
    enabled: Boolean = true,
    onHeadingChanged: (Float) -> Unit
) {
    val context = LocalContext.current

    DisposableEffect(enabled) {
        if (!enabled) {
            return@DisposableEffect onDispose { }
        }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val vectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        if (vectorSensor == null) {
            return@DisposableEffect onDispose { }
        }

        // Allocated once per registration and reused by every sensor event, so readings create no
        // new arrays.
        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)

                // orientation[0] is the azimuth in radians from -π to π; for example -90° becomes
                // 270° before rounding, so reported values lie between 0 and 360.
                val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat().let {
                    if (it < 0f) it + 360f else it
                }.roundToInt().toFloat()

                onHeadingChanged(azimuth)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

        sensorManager.registerListener(
            listener,
            vectorSensor,
            SensorManager.SENSOR_DELAY_UI
        )

        // Unregistering here ends callbacks whenever enabled changes or the composable leaves
        // composition.
        onDispose {
            sensorManager.unregisterListener(listener)
        }
    }
}
