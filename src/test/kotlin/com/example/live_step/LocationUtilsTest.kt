/*
 * Exercises the Baidu-based LocationUtils together with a real MainActivity, whose Flutter engine
 * provides the event channel the provider publishes to. The first test covers the accuracy filter
 * and the poll interval chosen by speed. The second covers switching GPS off while still and back
 * on when the accelerometer sees shaking. The third covers a client restart after more than ten
 * failures in a row.
 */
package com.example.live_step

import android.app.Notification
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import com.baidu.location.BDLocation
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/** Job 12: the Baidu provider, with the Flutter event sink that MainActivity hands it. */
@RunWith(RobolectricTestRunner::class)
class LocationUtilsTest {
    private val received = mutableListOf<BDLocation>()
    private val events = mutableListOf<Any?>()
    private lateinit var provider: LocationUtils

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The activity is set up first, so its engine and event channel exist before the provider
        // starts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.flutterEngine.dartExecutor.binaryMessenger
            .listen("com.example.live_step/location_events", null, EventChannel.EventSink { events.add(it) })
        provider = LocationUtils(app) { received.add(it) }
        provider.startLocation(1, Notification.Builder(app, "c").build())
    }

    private fun listenersOn(name: String) = shadowOf(locationManager()).getLocationUpdateListeners(name)

    @Test
    fun fineFixesReachCallbackAndSinkAndSetThePollInterval() {
        assertEquals(60_000, nextAlarmDelay())

        // This fix is dropped at 60 m accuracy. The next one, at 20 m and stamped 30 s later, is
        // accepted, and its latitude arrives unchanged in both the callback list and the event
        // map.
        feed(fix(39.91, 116.41, accuracy = 60f, speed = 10f)) // too coarse
        feed(fix(39.9, 116.4, accuracy = 20f, speed = 10f, atSeconds = 30))

        assertEquals(39.9, received.single().latitude, 0.0)
        @Suppress("UNCHECKED_CAST")
        assertEquals(39.9, (events.single() as Map<String, Any?>)["latitude"])
        fireNextAlarm()
        assertEquals(5_000, nextAlarmDelay()) // 10 m/s: the driving interval
    }

    @Test
    fun stillModeSavesBatteryUntilTheAccelerometerSeesMovement() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // An accelerometer is added so the provider has one to listen to in still mode.
        shadowOf(sensors).addSensor(accelerometer)

        feed(fix(39.9, 116.4, speed = 0f)) // the first judgement is Still
        idleFor(2_000)
        assertTrue(listenersOn(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals(1, listenersOn(LocationManager.NETWORK_PROVIDER).size)

        // A hundred samples alternating 8 and 12 along one axis form a shaking window. After it,
        // GPS updates return and the sensor listener is removed.
        repeat(100) { i ->
            val g = if (i % 2 == 0) 8f else 12f
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, g)).build())
        }
        idleFor(2_000)
        assertEquals(1, listenersOn(LocationManager.GPS_PROVIDER).size)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun moreThanTenFailuresInARowRestartTheClient() {
        // With GPS disabled, every getLocation fails. Restarts are counted from the provider's log
        // lines, and the eleventh failure triggers the first restart.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        fun restarts() = ShadowLog.getLogsForTag("LocationUtils").count { it.msg.contains("重新启动定位") }

        repeat(10) { provider.getLocation() }
        idleMain()
        assertEquals(0, restarts())
        provider.getLocation()
        idleMain()
        assertEquals(1, restarts())
    }
}
