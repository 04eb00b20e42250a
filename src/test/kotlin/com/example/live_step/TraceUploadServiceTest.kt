/*
 * Checks TraceUploadService against a MockWebServer: each test points the stored upload URL at the
 * mock server, adds BDLocation points and inspects the requests the server records. It covers a
 * batch of five with rounded fields, three retries before points are saved, no retry on a refusal,
 * and the resending of saved points. HTTP answers arrive on OkHttp threads while retries run on
 * the main looper, so the tests alternate between waiting in real time and advancing the looper
 * clock.
 */
package com.example.live_step

import com.baidu.location.BDLocation
import com.example.live_step.utils.SharedPrefUtil
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/** Jobs 9 and 10: batched upload to the trace server, retry, save and resend. */
@RunWith(RobolectricTestRunner::class)
class TraceUploadServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, started in setUp
     * and shut down in tearDown.
     */
    private val server = MockWebServer()
    private val okBody = """{"status":0,"message":"ok"}"""

    @Before
    fun setUp() {
        server.start()
        SharedPrefUtil.putString("userId", "u9")
        SharedPrefUtil.putString(TraceUploadService.API_URL_KEY, server.url("/api/traces/batch").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Point i differs only in latitude (point 4 is 40.004); the extra decimals let the first test
     * see the service round radius, speed and altitude to two places.
     */
    private fun point(i: Int) = BDLocation().apply {
        latitude = 40.0 + i / 1000.0
        longitude = 116.0
        radius = 12.345f
        speed = 1.006f
        altitude = 48.123
        direction = 91.7f
        time = "2024-01-01 08:00:00"
        coorType = "bd09ll"
    }

    /**
     * Counts the points stored under failed_locations; the default "[]" makes an absent key count
     * as 0.
     */
    private fun saved() = Gson().fromJson(SharedPrefUtil.getString("failed_locations", "[]"), Array<BDLocation>::class.java).size

    /**
     * Waits up to 10 s; the !! fails the test if no request came.
     */
    private fun take(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS)!!

    private fun traceCount(request: RecordedRequest) =
        JsonParser.parseString(request.body.readUtf8()).asJsonObject["traces"].asJsonArray.size()

    /** Waits until an OkHttp callback has put a retry on the main looper, then lets its 5 s pass. */
    private fun runRetry() {
        // Robolectric gives Duration.ZERO while nothing is scheduled on the looper.
        waitUntil { shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO }
        idleFor(5_000)
    }

    @Test
    fun everyFifthPointSendsOneBatch() {
        server.enqueue(MockResponse().setBody(okBody))
        val upload = TraceUploadService(app)
        repeat(5) { upload.addLocation(point(it)) }

        val body = JsonParser.parseString(take().body.readUtf8()).asJsonObject
        assertEquals("u9", body["userId"].asString)
        val traces = body["traces"].asJsonArray
        assertEquals(5, traces.size())
        val first = traces[0].asJsonObject
        assertEquals(40.0, first["latitude"].asDouble, 0.0)
        assertEquals(LocalDateTime.parse("2024-01-01T08:00:00").atZone(ZoneId.systemDefault()).toEpochSecond().toString(), first["loc_time"].asString)
        assertEquals("bd09ll", first["coord_type_input"].asString)
        assertEquals(12.35f, first["radius"].asFloat)
        assertEquals(1.01f, first["speed"].asFloat)
        assertEquals(48.12, first["height"].asDouble, 0.0)
        assertEquals(91, first["direction"].asInt)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun failedUploadIsRetriedThreeTimesThenSavedAndARefusalIsNotRetried() {
        repeat(4) { server.enqueue(MockResponse().setResponseCode(500)) }
        val upload = TraceUploadService(app)
        repeat(5) { upload.addLocation(point(it)) }
        take()
        // Each round lets one 5 s retry fire; with the first try that makes four requests,
        // matching the four 500 answers queued.
        repeat(3) { runRetry(); take() }

        waitUntil { saved() == 5 }
        repeat(4) { server.enqueue(MockResponse().setResponseCode(500)) }
        TraceUploadService(app) // resends the saved 5, which fail again
        idleMain()
        take()
        repeat(3) { runRetry(); take() }
        // The matched log line appears once per run that used up its retries, so a count of two
        // means the resend used them up as well.
        waitUntil { ShadowLog.getLogsForTag("TraceUploadService").count { it.msg.contains("最大重试次数") } == 2 }
        Thread.sleep(300) // the save after the log line is done by now
        assertEquals(5, saved()) // still saved once, not twice

        // HTTP 200 with a non-zero status is a refusal, which the service must not retry.
        server.enqueue(MockResponse().setBody("""{"status":3,"message":"bad"}"""))
        repeat(5) { upload.addLocation(point(it)) }
        take()
        waitUntil { ShadowLog.getLogsForTag("TraceUploadService").any { it.msg.contains("不重试") } }
        Thread.sleep(300) // the callback has returned by now; a retry would be on the looper
        // Twenty seconds of looper time is more than a retry's 5 s delay, so any retry would have
        // been sent by now.
        idleFor(20_000)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS)) // no retry
    }

    @Test
    fun savedPointsAreResentInBatchesOfNinetyAndCleared() {
        SharedPrefUtil.putString("failed_locations", Gson().toJson(List(95) { point(it) }))
        repeat(2) { server.enqueue(MockResponse().setBody(okBody)) }

        TraceUploadService(app)
        idleMain()
        assertEquals(90, traceCount(take()))
        waitUntil { saved() == 5 } // the batch not yet sent stays saved
        // The 95 saved points go out as 90 and then 5, the second batch 5 s of looper time after
        // the first.
        idleFor(5_000)
        assertEquals(5, traceCount(take()))
        waitUntil { saved() == 0 }
    }
}
