/*
 * Drives the app end to end under Robolectric, acting as the Dart side of its Flutter channels.
 * After startTrace it builds the service that call started and feeds one fix per CSV line,
 * advancing the clock to the service's next alarm after each. It then reads the current location,
 * stops the trace and waits for the uploads. The upload URL goes into shared preferences before
 * startTrace is called.
 */
package com.example.live_step

import android.Manifest
import android.app.Application
import android.os.SystemClock
import com.example.live_step.utils.SharedPrefUtil
import io.flutter.plugin.common.EventChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

/**
 * The start: Robolectric plays Android and this class plays the Flutter screen around the real
 * classes. Its name keeps it out of the normal test run; the README runs it with
 * `mvn -q test -Dtest=TraceRun -Dfixes=examples/fixes.csv -DuserId=u1 -Dserver=http://127.0.0.1:8082/api/traces/batch`.
 * Each line of the fixes file: latitude, longitude, accuracy (m), speed, bearing, altitude.
 */
@RunWith(RobolectricTestRunner::class)
class TraceRun {

    @Test
    fun run() {
        // Blank lines, such as a trailing one, are skipped; every other line must hold six
        // comma-separated numbers, or the loop below throws.
        val fixes = File(System.getProperty("fixes", "examples/fixes.csv")).readLines().filter { it.isNotBlank() }
        val application = app as Application
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Auto-scheduling lets alarms set by the service run when the advanced clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.listen("com.example.live_step/location_events", null, EventChannel.EventSink { println("event: $it") })
        fun call(method: String, args: Any? = null) =
            Answer().also { messenger.invokeMethod("com.example.live_step/trace", method, args, it) }

        SharedPrefUtil.putString(TraceUploadService.API_URL_KEY, System.getProperty("server", "http://127.0.0.1:8082/api/traces/batch"))
        println("startTrace: " + call("startTrace", mapOf("userId" to System.getProperty("userId", "u1"))))
        // Robolectric only records the intent that startTrace sent, so the service is built from
        // that intent and taken through onCreate and onStartCommand here.
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(application).nextStartedService)
            .create().startCommand(0, 1)

        // This is the wall-clock time at boot, so adding elapsedRealtime later gives fix times
        // that move with the emulated clock. For example, a boot at 1,000,000 ms with 5,100 ms
        // elapsed stamps a fix at 1,005,100.
        val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        for (line in fixes) {
            val v = line.split(",").map { it.trim().toDouble() }
            feed(fix(v[0], v[1], accuracy = v[2].toFloat(), speed = v[3].toFloat()).apply {
                bearing = v[4].toFloat()
                altitude = v[5]
                time = bootTime + SystemClock.elapsedRealtime()
            })
            idleMain()
            idleFor(nextAlarmDelay()) // the service's alarm comes and asks for the next fix
        }

        println("getCurrentLocation: " + call("getCurrentLocation"))
        println("stopTrace: " + call("stopTrace"))
        service.destroy() // Android destroys the stopped service
        repeat(20) { Thread.sleep(250); idleMain() } // uploads in flight
    }
}
