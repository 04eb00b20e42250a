/*
 * Drives LocationUtilHw as LocationService would. It starts the provider with a notification,
 * feeds platform fixes, and calls getLocation to ask for each next fix. Accepted fixes reach the
 * callback as BDLocation values converted to BD-09.
 */
package com.example.live_step

import android.app.Notification
import com.baidu.location.BDLocation
import com.example.live_step.utils.CoordinateConverter
import com.example.live_step.utils.TimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: the Huawei fused provider as LocationService drives it. */
@RunWith(RobolectricTestRunner::class)
class LocationUtilHwTest {
    private val received = mutableListOf<BDLocation>()
    private val provider = LocationUtilHw(app) { received.add(it) }

    /**
     * The notification's channel id is arbitrary; the call only needs a built notification.
     */
    private fun start() = provider.startLocation(1, Notification.Builder(app, "c").build())

    @Test
    fun fixIsConvertedToBd09AndHandedOnUntilStopped() {
        start()
        val platformFix = fix(39.9, 116.4, accuracy = 8f, speed = 4f)
        feed(platformFix)

        val (lat, lng) = CoordinateConverter.wgs84ToBd09(39.9, 116.4)
        val location = received.single()
        assertEquals(lat, location.latitude, 0.0)
        assertEquals(lng, location.longitude, 0.0)
        // Radius comes from the fix's accuracy, and time from its wall-clock millis formatted as
        // local text.
        assertEquals(8f, location.radius)
        assertEquals(4f, location.speed)
        assertEquals(TimeUtil.logTimeMillisToFormatted(platformFix.time), location.time)
        assertEquals("bd09ll", location.coorType)

        provider.stopLocation()
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun repeatedAndInaccurateFixesAreDropped() {
        start()
        feed(fix(39.9, 116.4))
        provider.getLocation()
        feed(fix(39.9, 116.4)) // same place as the last accepted fix
        provider.getLocation()
        // Accuracy of 100.5 m is refused and exactly 100 m is accepted, so the limit includes 100.
        // With the refused repeat of the same place, two fixes are accepted in all.
        feed(fix(39.95, 116.45, accuracy = 100.5f))
        provider.getLocation()
        feed(fix(39.95, 116.45, accuracy = 100f))

        assertEquals(2, received.size)
        assertEquals(100f, received[1].radius)
    }
}
