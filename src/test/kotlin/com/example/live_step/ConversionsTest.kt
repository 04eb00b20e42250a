/*
 * Checks the pure helpers with fixed inputs. A known WGS-84 point is compared with its BD-09
 * result to within 1e-6 degrees. The tests also cover a local-time round trip and half-up
 * rounding.
 */
package com.example.live_step

import com.example.live_step.utils.CoordinateConverter
import com.example.live_step.utils.TimeUtil
import com.example.live_step.utils.roundTo
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

/** Job 16: coordinates, times and rounding. */
class ConversionsTest {

    @Test
    fun wgs84ToBd09FollowsThePublicFormulas() {
        val (lat, lng) = CoordinateConverter.wgs84ToBd09(39.908823, 116.397470)
        assertEquals(39.916566, lat, 1e-6)
        assertEquals(116.410086, lng, 1e-6)
    }

    @Test
    fun localTimeTextConvertsToUnixSecondsAndBack() {
        // The expected seconds come from java.time in the same default zone, so the test holds in
        // any zone. The extra 999 ms shows that formatting truncates to the second.
        val seconds = LocalDateTime.parse("2024-03-05T14:07:09").atZone(ZoneId.systemDefault()).toEpochSecond()
        assertEquals(seconds, TimeUtil.convertToUTC("2024-03-05 14:07:09"))
        assertEquals("2024-03-05 14:07:09", TimeUtil.logTimeMillisToFormatted(seconds * 1000 + 999))
    }

    @Test
    fun roundsHalfUpToTheGivenDecimals() {
        assertEquals(12.35f, 12.345f.roundTo(2))
        assertEquals(48.12, 48.1249.roundTo(2), 0.0)
    }
}
