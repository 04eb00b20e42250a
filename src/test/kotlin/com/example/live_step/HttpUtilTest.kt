/*
 * Exercises HttpUtil against a MockWebServer that each test instance starts when it is
 * constructed. The tests cover a GET with query and headers, three kinds of POST body, and the
 * failure paths. Callbacks are turned into a CompletableFuture, so the test can block on the
 * outcome whichever thread delivers it. Requests are read back from the server in the order they
 * were sent.
 */
package com.example.live_step

import com.example.live_step.bean.BaiduEyeResponse
import com.example.live_step.utils.HttpUtil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Job 15: the HTTP utility against a local server. */
@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {
    private val server = MockWebServer().apply { start() }
    private val http = HttpUtil.getInstance()

    @After
    fun tearDown() {
        // Common headers added by a test are removed here, so later tests start without them.
        http.clearCommonHeaders()
        server.shutdown()
    }

    /** Success value, or "failure: message". */
    private class Outcome<T> : HttpUtil.HttpCallback<T> {
        val future = CompletableFuture<Any?>()
        override fun onSuccess(result: T) { future.complete(result) }
        override fun onFailure(errorMsg: String?) { future.complete("failure: $errorMsg") }
        /**
         * Waits up to 10 s. If neither callback fires, get throws TimeoutException and the test
         * fails.
         */
        fun get(): Any? = future.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun getSendsParamsAndHeadersAndParsesTheBody() {
        server.enqueue(MockResponse().setBody("""{"status":0,"message":"ok"}"""))
        http.addCommonHeader("X-App", "live")
        val outcome = Outcome<BaiduEyeResponse>()

        http.get(server.url("/q").toString(), mapOf("X-Req" to "1"), mapOf("a" to "b c"), BaiduEyeResponse::class.java, outcome)

        assertEquals(BaiduEyeResponse(0, "ok"), outcome.get())
        val request = server.takeRequest()
        // The space in the query value is percent-encoded as %20.
        assertEquals("/q?a=b%20c", request.path)
        assertEquals("live", request.getHeader("X-App"))
        assertEquals("1", request.getHeader("X-Req"))
    }

    @Test
    fun postsCarryTheirBodiesAsBuilt() {
        repeat(3) { server.enqueue(MockResponse().setBody("raw")) }
        val url = server.url("/p").toString()

        val form = Outcome<String>().also { http.postForm(url, null, mapOf("ids" to listOf(1, 2), "n" to 3), String::class.java, it) }
        assertEquals("raw", form.get())
        // The list value is sent as a single field, the text [1,2] percent-encoded, not as
        // repeated ids fields.
        assertEquals("ids=%5B1%2C2%5D&n=3", server.takeRequest().body.readUtf8())

        Outcome<String>().also { http.postJson(url, null, mapOf("k" to "v"), String::class.java, it) }.get()
        val json = server.takeRequest()
        assertEquals("""{"k":"v"}""", json.body.readUtf8())
        assertTrue(json.getHeader("Content-Type")!!.startsWith("application/json"))

        Outcome<String>().also {
            http.postMultipart(url, null, mapOf("tag" to listOf("a", "b"), "doc" to byteArrayOf(1, 2)), String::class.java, it)
        }.get()
        val parts = server.takeRequest().body.readUtf8()
        // A list value becomes one part per element, giving two parts named tag. A byte array
        // becomes a file part.
        assertEquals(2, Regex("name=\"tag\"").findAll(parts).count())
        assertTrue(parts.contains("name=\"doc\"; filename=\"file\""))
    }

    @Test
    fun nonSuccessStatusBadJsonAndNetworkErrorsReachOnFailure() {
        // Responses are served in queue order: the first request gets a 404 and the second gets
        // broken JSON.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("{not json"))
        val url = server.url("/e").toString()

        val notFound = Outcome<BaiduEyeResponse>().also { http.get(url, null, null, BaiduEyeResponse::class.java, it) }
        assertEquals("failure: 请求失败，状态码: 404", notFound.get())
        val badJson = Outcome<BaiduEyeResponse>().also { http.get(url, null, null, BaiduEyeResponse::class.java, it) }
        assertTrue((badJson.get() as String).startsWith("failure: JSON解析错误"))
        // With the server down, the third request cannot connect. Only the failure prefix is
        // checked, because the rest of the message depends on the network error.
        server.shutdown()
        val offline = Outcome<BaiduEyeResponse>().also { http.get(url, null, null, BaiduEyeResponse::class.java, it) }
        assertTrue((offline.get() as String).startsWith("failure: "))
    }
}
