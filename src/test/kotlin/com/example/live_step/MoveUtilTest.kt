/*
 * Pins down MoveUtil.checkMode and listenMovement. checkMode keeps state between calls and judges
 * each fix Still or Move; listenMovement reports on accelerometer windows. A fresh MoveUtil starts
 * Still, and speed changes the mode only after three agreeing fixes. Fixes without speed are
 * judged by a fence around earlier points. The listener reports only when a window's verdict
 * differs from the last one.
 */
package com.example.live_step

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.baidu.location.BDLocation
import com.example.live_step.utils.MoveMode
import com.example.live_step.utils.MoveUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Job 14: the movement rules. */
@RunWith(RobolectricTestRunner::class)
class MoveUtilTest {
    private val moveUtil = MoveUtil()

    /**
     * Speed is set only when given, so a fix built without it has no speed.
     */
    private fun at(lat: Double, lng: Double = 116.4, speed: Float? = null, radius: Float = 10f) = BDLocation().apply {
        latitude = lat
        longitude = lng
        this.radius = radius
        speed?.let { this.speed = it }
    }

    private fun modes(vararg locations: BDLocation) = locations.map { moveUtil.checkMode(it) }

    @Test
    fun speedFlipsTheModeOnlyAfterThreeInARow() {
        val still = MoveMode.Still
        val move = MoveMode.Move
        // a speed of exactly 1 breaks the run
        assertEquals(listOf(still, still, still, still, still), modes(at(0.0, speed = 5f), at(0.0, speed = 5f), at(0.0, speed = 1f), at(0.0, speed = 5f), at(0.0, speed = 5f)))
        // Only the last three fast fixes run together here, so the sixth call is the first Move.
        assertEquals(move, moveUtil.checkMode(at(0.0, speed = 5f)))
        assertEquals(listOf(move, move, still), modes(at(0.0, speed = 0.5f), at(0.0), at(0.0, speed = 0.5f)))
    }

    @Test
    fun threeSpeedlessFixesFormAFenceThatOneFarFixLeaves() {
        // Points 0.0001° apart, about 11 m, make the fence. A point 0.0005° out, about 55 m, stays
        // Still.
        assertEquals(List(4) { MoveMode.Still }, modes(at(39.9), at(39.9001), at(39.9002), at(39.9005)))
        assertEquals(MoveMode.Move, moveUtil.checkMode(at(39.905))) // about 500 m out

        val coarse = MoveUtil() // the same place, each fix 250 m uncertain, stays inside
        assertEquals(List(4) { MoveMode.Still }, List(4) { coarse.checkMode(at(39.9, radius = 250f)) })
    }

    @Test
    fun accelerometerWindowsReportOnlyChanges() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val reports = mutableListOf<Boolean>()
        moveUtil.listenMovement(app) { reports.add(it) }
        fun window(shaking: Boolean) = repeat(100) { i ->
            val g = if (shaking && i % 2 == 0) 8f else if (shaking) 12f else 9.8f
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, g)).build())
        }

        // A steady first window matches the starting state and reports nothing. The repeated
        // shaking window is also silent.
        window(shaking = false)
        window(shaking = true)
        window(shaking = true)
        window(shaking = false)

        assertEquals(listOf(true, false), reports)
    }
}
