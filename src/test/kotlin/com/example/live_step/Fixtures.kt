/*
 * Helpers that the Robolectric tests share. They build platform fixes, push them through the
 * shadow location manager, drain the main looper, drive the shadow alarm manager and capture
 * method-channel answers. Most helpers end by idling the main looper, because the code under test
 * delivers its callbacks there.
 */
package com.example.live_step

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration
import java.util.concurrent.TimeUnit

// Shared pieces of the tests: the host's part (fixes, looper, alarms) and the Dart side's answers.

val app: Context get() = RuntimeEnvironment.getApplication()

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun locationManager() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

/** A platform fix; atSeconds sets its elapsed-realtime stamp, which the platform's update filters read. */
fun fix(
    lat: Double, lng: Double, accuracy: Float = 10f, speed: Float? = null,
    provider: String = LocationManager.GPS_PROVIDER, atSeconds: Long = 0
) = Location(provider).apply {
    latitude = lat
    longitude = lng
    this.accuracy = accuracy
    // Speed is set only when given, so a fix built without it reports no speed.
    speed?.let { this.speed = it }
    altitude = 50.0
    bearing = 90f
    // Wall-clock time moves with atSeconds from a fixed base, so fixes fed in order carry
    // increasing times.
    time = 1_700_000_000_000L + atSeconds * 1000
    elapsedRealtimeNanos = TimeUnit.SECONDS.toNanos(atSeconds)
}

/** Feeds a fix the way the platform does and lets the main looper deliver it. */
fun feed(location: Location) {
    shadowOf(locationManager()).simulateLocation(location)
    idleMain()
}

fun alarms(): ShadowAlarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager)

/** Fires the next pending alarm and lets the main looper run what it posts. */
fun fireNextAlarm() {
    // Fails with an error when no alarm is scheduled, so a missing alarm cannot pass silently.
    alarms().fireAlarm(alarms().peekNextScheduledAlarm() ?: error("no alarm scheduled"))
    idleMain()
}

/**
 * Milliseconds from the shadow clock's current time to the next alarm; throws if no alarm is
 * pending.
 */
fun nextAlarmDelay(): Long =
    alarms().peekNextScheduledAlarm()!!.triggerAtMs - android.os.SystemClock.elapsedRealtime()

fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // Polls every 20 ms on the calling thread and fails the test once the timeout has passed.
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMillis} ms")
        Thread.sleep(20)
    }
}

/** What the Dart side receives for one method call. */
class Answer : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode }
    override fun notImplemented() { notImplemented = true }

    /**
     * An error outranks notImplemented, which outranks the value, so a null success prints "null".
     */
    override fun toString() = errorCode?.let { "error $it" } ?: if (notImplemented) "notImplemented" else "$value"
}
