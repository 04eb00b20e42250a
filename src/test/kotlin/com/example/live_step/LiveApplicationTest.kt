/*
 * Runs LiveApplication.onCreate and checks the crash handler it installs. The handler must log the
 * thread, the exception, the test's frames and the numbered causes to the log file. It must then
 * pass the throwable on to the handler that was set before.
 */
package com.example.live_step

import com.baidu.location.LocationClient
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveApplicationTest {

    @Test
    fun startSetsUpLoggingPrivacyAndCrashLoggingThatHandsOn() {
        var handedOn: Throwable? = null
        // The handler is replaced and the privacy flag cleared before onCreate. The recorded
        // hand-off and the later LocationClient construction therefore prove that onCreate did
        // both.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        LocationClient.setAgreePrivacy(false)

        (app as LiveApplication).onCreate()

        LocationClient(app) // throws unless the privacy flag was set
        val crash = RuntimeException("boom", IllegalStateException("middle", java.io.IOException("root")))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker-7"), crash)

        assertSame(crash, handedOn)
        val log = File(app.filesDir, "live_step.log").readText()
        for (part in listOf("worker-7", "RuntimeException", "boom", "LiveApplicationTest", "1: IllegalStateException - middle", "2: IOException - root")) {
            assertTrue("log lacks $part", log.contains(part))
        }
    }
}
