/*
 * Periodic job that starts LocationService again as a foreground service whenever the scheduler
 * runs it.
 */
package com.example.live_step

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

import androidx.core.content.ContextCompat

import com.example.live_step.utils.LogUtils

class LocationJobService : JobService() {

    private val TAG = "LocationJobService"

    override fun onStartJob(params: JobParameters?): Boolean {
        LogUtils.log(TAG, "LocationJobService 执行了  尝试重启LocationService")
        val intent = Intent(this, LocationService::class.java)
        ContextCompat.startForegroundService(this, intent)
        // False tells the scheduler the job is already finished, because starting the service is
        // all it does.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // True asks the scheduler to reschedule the job if it is stopped early.
        return true
    }
}
