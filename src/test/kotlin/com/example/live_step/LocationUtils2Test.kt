/*
 * Checks that LocationUtils2 converts fused fixes to BD-09. It also checks that the fused request
 * switches between a still strategy of 20 s and 20 m and a moving one of 5 s and 3 m. The switch
 * happens after three fixes in a row agree on the speed.
 */
package com.example.live_step

import android.app.Notification
import android.location.LocationManager
import com.baidu.location.BDLocation
import com.example.live_step.utils.CoordinateConverter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: the system provider and its still/move strategies. */
@RunWith(RobolectricTestRunner::class)
class LocationUtils2Test {
    private val received = mutableListOf<BDLocation>()
    private val provider = LocationUtils2(app) { received.add(it) }

    /** (interval ms, distance m) of the one fused registration (SDK 31 and later). */
    private fun strategy() = shadowOf(locationManager()).getLocationRequests(LocationManager.FUSED_PROVIDER).single()
        .let { it.intervalMillis to it.minUpdateDistanceMeters }

    /**
     * Fixes are stamped 30 s apart in elapsed time, so the platform's interval filter, set to at
     * most 20 s here, delivers each one.
     */
    private fun fused(lat: Double, lng: Double, speed: Float, atSeconds: Long = 0) =
        fix(lat, lng, speed = speed, provider = LocationManager.FUSED_PROVIDER, atSeconds = atSeconds)

    @Test
    fun fixesAreConvertedAndTheStrategyFollowsMovement() {
        provider.startLocation(1, Notification.Builder(app, "c").build())
        assertEquals(20_000L to 20f, strategy())

        feed(fused(39.9, 116.4, speed = 5f))
        val (lat, lng) = CoordinateConverter.wgs84ToBd09(39.9, 116.4)
        assertEquals(lat, received[0].latitude, 0.0)
        assertEquals(lng, received[0].longitude, 0.0)
        assertEquals("bd09ll", received[0].coorType)
        for (i in 1..2) feed(fused(39.9 + i * 0.001, 116.4, speed = 5f, atSeconds = i * 30L)) // three fast fixes
        // The first fix plus these two make three fast fixes, which flips the request to moving.
        assertEquals(5_000L to 3f, strategy())

        for (i in 1..3) feed(fused(39.91 + i * 0.001, 116.4, speed = 0.2f, atSeconds = 100 + i * 30L)) // three slow fixes
        assertEquals(20_000L to 20f, strategy())
        // Every fix reaches the callback whatever the strategy: one, then two, then three.
        assertEquals(6, received.size)

        // A single explicit request goes to the network provider.
        provider.getLocation()
        assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).size)
    }
}
