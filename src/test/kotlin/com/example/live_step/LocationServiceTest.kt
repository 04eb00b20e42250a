/*
 * Starts LocationService under Robolectric and follows its alarm chain. Polls are 60 s apart while
 * no fix comes and 5 s apart after one, and a wake lock is held from an alarm until the next fix.
 * A second test covers the periodic restart job and the job service that starts LocationService.
 * It also checks that the messenger from the first start survives the job's later start.
 */
package com.example.live_step

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 7 and 11: the foreground service, its alarm chain and its restart job. */
@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {

    @Before
    fun setUp() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun foregroundServiceNotifiesTracksAndPollsOnItsAlarmChain() {
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()

        val notification = shadowOf(service).lastForegroundNotification
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.app_name), channel.name)
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.app_desc), shadowOf(notification).contentText)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty()) // LocationUtilHw started
        assertEquals(60_000, nextAlarmDelay())

        feed(fix(39.9, 116.4))
        // This alarm sees the fix fed since the start, so the next poll is 5 s away and a wake
        // lock is taken while waiting.
        fireNextAlarm()
        assertEquals(5_000, nextAlarmDelay()) // a fix came: poll again soon
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        feed(fix(39.901, 116.401))
        assertFalse(wakeLock.isHeld)
        // The first alarm counts the fix just fed. The second finds none since then, which drops
        // the delay back to 60 s.
        fireNextAlarm()
        fireNextAlarm()
        assertEquals(60_000, nextAlarmDelay()) // no fix since the last alarm: back to 60 s
    }

    @Test
    fun restartJobIsScheduledStartsTheServiceAndIsCancelledByAStop() {
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        var fixesSent = 0
        val messenger = Messenger(Handler(Looper.getMainLooper()) { fixesSent++; true })
        val service = Robolectric.buildService(LocationService::class.java, Intent().putExtra("messenger", messenger))
            .create().startCommand(0, 1)
        assertTrue(jobs.getPendingJob(LocationService.JOB_ID)!!.isPeriodic)

        // The job is run by hand. It should ask Android to start LocationService, which the shadow
        // application records.
        Robolectric.buildService(LocationJobService::class.java).create().get().onStartJob(null)
        val started = shadowOf(app as Application).nextStartedService
        assertEquals(LocationService::class.java.name, started.component!!.className)
        // The recorded intent goes to the instance that is already running, instead of building a
        // new service.
        service.get().onStartCommand(started, 0, 2) // the running service gets the job's start
        feed(fix(39.9, 116.4))
        assertEquals(1, fixesSent) // the messenger is kept

        service.destroy()
        assertNull(jobs.getPendingJob(LocationService.JOB_ID))
    }
}
