/*
 * Foreground service that keeps taking location fixes on a timer and passes each one on. onCreate
 * gets a partial wake lock object, stores itself in a static weak reference, starts the provider
 * under a notification, creates the trace uploader and schedules a periodic restart job. Each
 * exact alarm reaches LocationAlarmReceiver, which takes the wake lock, schedules the next alarm
 * and asks the provider for one fix. Each fix releases the lock, shortens the next interval, is
 * stored in lastLocation, is sent to the main process through a Messenger and is queued for
 * upload.
 */
package com.example.live_step

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import com.baidu.location.BDLocation
import com.example.live_step.utils.LogUtils

import java.lang.ref.WeakReference

class LocationService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var mainProcessMessenger: Messenger? = null
    private val TAG = "LocationService"


    private lateinit var locationUtils: LocationInterface
    private lateinit var traceUploadService: TraceUploadService

    private lateinit var pm: PowerManager
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Delay in milliseconds for the next alarm. A fix sets it to 5000, and each scheduling resets
     * it to 60000. So if a fix arrived since the last alarm, the next alarm comes 5 s later;
     * otherwise it comes 60 s later. Fixes dropped by the provider's filters count as no fix.
     */
    private var nextTimeLocation = 60 * 1000

    companion object {
        val JOB_ID: Int = 1000

        /**
         * Written from the location callback on the main thread; volatile so readers on other
         * threads see the latest fix.
         */
        @Volatile
        var lastLocation: BDLocation? = null
        /**
         * The system creates the receiver without a reference to the service, so this weak
         * reference lets it reach the running instance without keeping a destroyed one alive.
         */
        private var weakLocationService: WeakReference<LocationService>? = null
    }

    class LocationAlarmReceiver : BroadcastReceiver() {
        val TAG = "LocationAlarmReceiver"

        override fun onReceive(context: Context, intent: Intent) {
            LogUtils.log(TAG, "LocationAlarmReceiver 定时器到了 短暂获取唤醒锁")
            LogUtils.log(TAG, "LocationAlarmReceiver mLocationClient申请定位")

            // If the service is gone, the reference is null and nothing happens, so the alarm
            // chain stops until LocationJobService starts the service again.
            weakLocationService?.get()?.apply {
                // The 60-second timeout ends the lock even if no fix arrives to release it.
                wakeLock.acquire(60 * 1000)
                getNextLocation()
            }

            // Posted so the request runs after onReceive returns; the weak reference is read again
            // because the service may have been destroyed in between.
            Handler(Looper.getMainLooper()).post {
                weakLocationService?.get()?.apply {
                    locationUtils.getLocation()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        LogUtils.log(TAG, "onCreate LocationService 已启动")

        pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "LocationApp::WakeLock"
        )

        //实例一个弱引用便于在广播中拿到Service
        weakLocationService = WeakReference(this)

        // Location callbacks are delivered on the main looper, so none can run before onCreate
        // returns and traceUploadService is assigned.
        initLocation()

        traceUploadService = TraceUploadService(this)

        // 定时任务：服务被杀后由LocationJobService重新拉起
        val jobInfo = JobInfo.Builder(JOB_ID, ComponentName(this, LocationJobService::class.java))
            .setPeriodic(15 * 60 * 1000L)
            .build()
        (getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(jobInfo)
    }

    private fun getNextLocation() {
        LogUtils.log(TAG, "getNextLocation: 重新请求位置信息 间隔-- ${nextTimeLocation} 毫秒")
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val intent = Intent(this, LocationAlarmReceiver::class.java)
        // Fixed request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new alarm replaces any pending one instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val triggerAtMillis = SystemClock.elapsedRealtime() + nextTimeLocation

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 检查是否可以设置精确警报
            if (alarmManager?.canScheduleExactAlarms() != true) {
                // In this branch no alarm is set and nextTimeLocation is not reset, so polling
                // waits until getNextLocation is called again.
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                // 从 Service 启动 Activity 需要新任务栈
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                return
            }
        }

        // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device; the
        // exact-while-idle variant still fires in Doze.
        alarmManager?.setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAtMillis,
            pendingIntent
        )

        //第一次轮询完成后其余恢复为默认
        nextTimeLocation = 60 * 1000
    }


    private fun initLocation() {

        // This callback is passed to the provider, which calls it once for each accepted fix.
        locationUtils = LocationUtilHw(this@LocationService) { location ->
            //在5秒后尝试再次定位
            nextTimeLocation = 5 * 1000

            if (wakeLock.isHeld) {
                LogUtils.log(TAG, "定位信息收到 释放唤醒锁")
                wakeLock.release()
            }

            lastLocation = location

            // 发送位置信息到主进程
            sendLocationToMainProcess(location)

            // 交给轨迹上报服务
            traceUploadService.addLocation(location)
        }


        // 定位前台服务
        startForegroundService()
    }


    private fun startForegroundService() {

        // 创建通知渠道
        val channelId = "location_service_channel"
        // The same id and notification are passed to the provider, so its background-location mode
        // reuses this notification.
        val notificationId = 1000

        // IMPORTANCE_MIN keeps the required ongoing notification as unobtrusive as the system
        // allows.
        val channel = NotificationChannel(
            channelId,
            getString(R.string.app_name),
            NotificationManager.IMPORTANCE_MIN
        )
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        // 创建通知
        val notification = Notification.Builder(this, channelId)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.app_desc))
            .setSmallIcon(R.mipmap.ic_launcher)  //默认样式
            .setOngoing(true)  // 设置通知为不可滑动清除
            .setAutoCancel(false)
            .build()

        // 启动前台服务
        startForeground(notificationId, notification)

        locationUtils.startLocation(notificationId, notification)

        // Starts the alarm chain right after the first request; that first alarm uses the 60 s
        // default.
        getNextLocation()
    }


    private fun sendLocationToMainProcess(location: BDLocation) {
        // Without a messenger from a start intent, fixes are only stored and uploaded, not sent.
        mainProcessMessenger?.let {
            // what = 1 marks a location message; the receiver reads the fields by these bundle
            // keys.
            val msg = Message.obtain(null, 1)
            val bundle = Bundle()
            bundle.putDouble("latitude", location.latitude)
            bundle.putDouble("longitude", location.longitude)
            bundle.putString("timestamp", location.time)
            bundle.putFloat("radius", location.radius)
            bundle.putFloat("direction", location.direction)
            bundle.putFloat("speed", location.speed)
            bundle.putDouble("height", location.altitude)
            // The Huawei provider always sets bd09ll; "wgs84" applies only when a fix has no
            // coordinate type.
            bundle.putString("coordType", location.coorType ?: "wgs84")

            msg.data = bundle
            try {
                it.send(msg)
            } catch (e: Exception) {
                // Send fails if the main process is gone; the failure is only logged and the fix
                // is not retried.
                LogUtils.error(TAG, "Messenger send error: ${e.message}")
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start with the extra replaces the messenger. A start without it, such as from
        // LocationJobService or a sticky restart with a null intent, keeps the one already held.
        mainProcessMessenger = intent?.getParcelableExtra("messenger") ?: mainProcessMessenger
        LogUtils.log(TAG, "onStartCommand LocationService 已启动 mainProcessMessenger=${mainProcessMessenger}")
        return START_STICKY
    }

    override fun onDestroy() {
        LogUtils.log(TAG, "onDestroy LocationService 已停止")

        handler.removeCallbacksAndMessages(null)

        locationUtils.stopLocation()

        // 主动停止：取消重启任务，并上传队列中剩余的位置
        (getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_ID)
        // Flushes locations still queued in the uploader before the service goes away.
        traceUploadService.forceUpload()

        LogUtils.log(TAG, "LocationService 已停止")
        super.onDestroy()
    }

    /**
     * The service is only started, never bound; the one-way link to the main process is the
     * Messenger passed in the start intent.
     */
    override fun onBind(intent: Intent?): IBinder? {
        LogUtils.log(TAG, "onBind LocationService 已绑定")
        return null
    }
}
