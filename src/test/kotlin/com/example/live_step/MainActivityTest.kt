/*
 * Plays the Dart side of MainActivity. Method calls on the trace channel are answered into an
 * Answer, and events on the location_events channel are collected in a list. Starting tracking
 * takes two steps here, because the activity only asks Android to start LocationService.
 * startTracking then builds the service from that recorded intent, so its messenger reaches the
 * service and fixes flow back to the event listener. Tests cover starting with and without a user
 * id, event contents, the current location, stopping with the upload of queued points, and the
 * remaining methods.
 */
package com.example.live_step

import android.content.Intent
import com.example.live_step.utils.CoordinateConverter
import com.example.live_step.utils.SharedPrefUtil
import io.flutter.plugin.common.EventChannel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import java.util.concurrent.TimeUnit

/** Jobs 2 to 6: the Dart side drives MainActivity over its two channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val events = mutableListOf<Any?>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // lastLocation is shared across tests, so it is cleared to keep getCurrentLocation
        // returning null until this test feeds a fix.
        LocationService.lastLocation = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger().listen("com.example.live_step/location_events", null, EventChannel.EventSink { events.add(it) })
    }

    @After
    fun tearDown() = server.shutdown()

    private fun messenger() = activity.flutterEngine.dartExecutor.binaryMessenger

    /**
     * The Answer is returned for inspection after the call; it records success, error or
     * notImplemented.
     */
    private fun call(method: String, args: Any? = null) =
        Answer().also { messenger().invokeMethod("com.example.live_step/trace", method, args, it) }

    /** Starts tracking and plays Android starting the service that startTrace asked for. */
    private fun startTracking(): ServiceController<LocationService> {
        call("startTrace", mapOf("userId" to "u1"))
        val intent = shadowOf(app as android.app.Application).nextStartedService
        return Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun startTraceSavesUserAndStartsServiceWithMessenger() {
        val answer = call("startTrace", mapOf("userId" to "u1"))

        assertEquals("轨迹服务启动成功", answer.value)
        assertEquals("u1", SharedPrefUtil.getString("userId", null))
        val intent: Intent = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(LocationService::class.java.name, intent.component!!.className)
        // The messenger extra is what lets the service send fixes back to the activity.
        assertNotNull(intent.getParcelableExtra("messenger"))
    }

    @Test
    fun startTraceWithEmptyUserIdStartsNothing() {
        val answer = call("startTrace", mapOf("userId" to ""))

        assertEquals("INVALID_ARGUMENT", answer.errorCode)
        // A rejected call must not leave a service start behind.
        assertNull(shadowOf(app as android.app.Application).nextStartedService)
    }

    @Test
    fun eachAcceptedFixReachesTheEventListener() {
        startTracking()

        feed(fix(39.9, 116.4, accuracy = 12f, speed = 3f))
        idleMain()

        val (lat, lng) = CoordinateConverter.wgs84ToBd09(39.9, 116.4)
        @Suppress("UNCHECKED_CAST")
        val event = events.single() as Map<String, Any?>
        assertEquals(lat, event["latitude"])
        assertEquals(lng, event["longitude"])
        // Radius, direction and height come from the fixture's accuracy, bearing and altitude.
        assertEquals(12f, event["radius"])
        assertEquals(3f, event["speed"])
        assertEquals(90f, event["direction"])
        assertEquals(50.0, event["height"])
        assertEquals("bd09ll", event["coordType"])
        assertNotNull(event["timestamp"])
    }

    @Test
    fun currentLocationIsNullBeforeAFixThenTheLastFix() {
        // A null success prints as "null", so this checks that the answer held no location.
        assertEquals("null", call("getCurrentLocation").toString())
        startTracking()
        feed(fix(39.9, 116.4))

        @Suppress("UNCHECKED_CAST")
        val current = call("getCurrentLocation").value as Map<String, Any?>
        assertEquals(CoordinateConverter.wgs84ToBd09(39.9, 116.4).first, current["latitude"])
        assertEquals("bd09ll", current["coordType"])
    }

    @Test
    fun stopTraceStopsServiceRemovesUpdatesAndUploadsQueuedPoints() {
        server.enqueue(MockResponse().setBody("""{"status":0,"message":"ok"}"""))
        server.start()
        // The upload URL is read from preferences, so pointing it at the mock server lets the test
        // capture the batch.
        SharedPrefUtil.putString(TraceUploadService.API_URL_KEY, server.url("/api/traces/batch").toString())
        val service = startTracking()
        feed(fix(39.9, 116.4))
        fireNextAlarm() // asks for the next fix
        feed(fix(39.901, 116.401))

        val answer = call("stopTrace")
        val stopped = shadowOf(app as android.app.Application).nextStoppedService
        // The shadow only records the stop. Destroying the controller runs onDestroy, where
        // updates stop and the queued points are uploaded.
        service.destroy() // Android destroys the stopped service

        assertEquals("轨迹服务停止成功", answer.value)
        assertEquals(LocationService::class.java.name, stopped.component!!.className)
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty())
        val body = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        // Splitting on loc_time gives three pieces when the body holds two points, one for each
        // fed fix.
        assertTrue(body, body.contains("\"userId\":\"u1\"") && body.split("loc_time").size == 3)
    }

    @Test
    fun updateIntervalAnswersAndUnknownMethodsAreNotImplemented() {
        assertEquals("更新间隔成功", call("updateInterval").value)
        // Any other method name answers notImplemented.
        assertTrue(call("noSuchMethod").notImplemented)
    }
}
