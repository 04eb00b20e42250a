/*
 * Tracks the device position with the Baidu LocationClient and forwards each accurate fix to the
 * optional callback, to mode and interval logic, and to Flutter. A fix passes from
 * MyLocationListener through a locType check and a 60-unit radius filter, then to
 * onLocationUpdate, handleLocation and uploadLocationToFlutter. handleLocation asks MoveUtil for
 * the MoveMode and restarts the client with a high-accuracy or battery-saving option when the mode
 * changes. Alongside the client's own scan span, an exact-alarm chain (getNextLocation, then
 * LocationAlarmReceiver, then getNextLocation) requests extra fixes every nextLocationTime ms.
 * startLocation must run first to start the client and the chain.
 */
package com.example.live_step

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.example.live_step.utils.LogUtils
import com.example.live_step.utils.MoveMode
import com.example.live_step.utils.MoveUtil

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.lang.ref.WeakReference

class LocationUtils(
    private val context: Context,
    private val onLocationUpdate: ((BDLocation) -> Unit)? = null
) : LocationInterface{
    // 百度LocationClient实例
    private lateinit var mLocationClient:LocationClient
    /**
     * Decides Move or Still from each accepted fix and, while Still, listens for device movement
     * through onMovementDetected.
     */
    private val moveUtil = MoveUtil()

    // 变速行程的速度阈值
    private val MoveSpeedStill: Float = 1F
    /**
     * Compared in order against location.speed in handleLocation; a speed below the first bound
     * that passes picks its interval.
     */
    private val MoveSpeedWalking: Float= 7F
    private val MoveSpeedDriving: Float = 20F
    // 变速行程的定位间隔
    private val StillInterval : Long = 60 * 1000
    /**
     * Alarm delays in milliseconds: 60 s, 15 s and 5 s.
     */
    private val WalkingInterval : Long = 15 * 1000
    private val DrivingInterval : Long = 5 * 1000
    // 轨迹上报 运动半径阈值
    private val RadiusThresholdUpload: Int = 500
    // 定位之类连续失败总数
    private var errorLocationTime = 0
    /**
     * Compared with a strict greater-than, so the 11th consecutive failed fix triggers a restart.
     */
    private val ErrorLocationTimeThreshold: Int = 10

    // 下次定位时间
    private var nextLocationTime : Long = StillInterval

    private val TAG = "LocationUtils"

    // 注册LocationListener监听器
    private val myLocationListener = MyLocationListener()

      // 定位模式切换
    private val handler = Handler(Looper.getMainLooper())

    // 全息轨迹获取模式
    private var curMoveMode = MoveMode.Move
    /**
     * Shared by every instance: one channel pair, and one weak reference that points at the most
     * recently constructed instance.
     */
    companion object{
        private var methodChannel: MethodChannel? = null
        private var eventSink: EventChannel.EventSink? = null

        // 弱引用存储实例，避免内存泄漏
        private var weakLocationUtils: WeakReference<LocationUtils>? = null

        /**
         * Until this is called with a non-null sink, uploadLocationToFlutter only logs that it
         * cannot send.
         */
        fun setChannels(channel: MethodChannel, sink: EventChannel.EventSink?) {
            methodChannel = channel
            eventSink = sink
        }
        /**
         * Sent over the EventChannel; a null coorType is reported as "wgs84", and location.time is
         * passed through as the SDK gives it.
         */
        fun locationToMap(location: BDLocation): Map<String, Any> {
            return mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "timestamp" to location.time,
                "coordType" to (location.coorType ?: "wgs84"),
                "radius" to location.radius,
                "direction" to location.direction,
                "speed" to location.speed,
                "height" to location.altitude
            )
        }
    }

    /**
     * Partial wake lock held by LocationAlarmReceiver for at most 60 s, or until the next fix
     * arrives.
     */
    private val pm =  context.getSystemService(Context.POWER_SERVICE) as PowerManager
    /* 创建一个唤醒锁以实现后台保活 */
    private val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "LocationApp::WakeLock")

    init {
        try {
            // If construction throws, mLocationClient stays uninitialized and later calls that
            // touch it throw UninitializedPropertyAccessException.
            mLocationClient = LocationClient(context.applicationContext)
            mLocationClient.registerLocationListener(myLocationListener)
            // The first option follows curMoveMode, which starts as Move, so tracking begins in
            // high-accuracy mode.
            mLocationClient.locOption = initLocationOption(getLocationModeWithMoveMode(curMoveMode))
            LogUtils.log(TAG,"LocationUtils初始化完成，鹰眼轨迹上传服务已启动")
        } catch (e: Exception) {
            LogUtils.error(TAG,"LocationUtils初始化失败: ${e.message}")
            e.printStackTrace()
        }
        // 初始化弱引用
        weakLocationUtils = WeakReference(this)

    }

    /**
     * Only a Still-to-Move change acts: the client is restarted with the Move option, and the
     * movement listener is stopped because the mode is now known.
     */
    private val onMovementDetected: (Boolean) -> Unit = {isMove ->
        LogUtils.log(TAG, "是否在运动isMove--$isMove")
        if (isMove && curMoveMode == MoveMode.Still){
            // 切换模式
            curMoveMode = MoveMode.Move
            restartLocation()
            // 获得运动状态 结束监听
            moveUtil.stopListenerMovement()
        }
    }

    private fun initLocationOption(locationMode: LocationClientOption.LocationMode): LocationClientOption {
        val option = LocationClientOption()
        // Battery_Saving for Still and Hight_Accuracy otherwise, as chosen by
        // getLocationModeWithMoveMode.
        option.setLocationMode(locationMode)  //可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll")//可选，默认gcj02，设置返回的定位结果坐标系 会根据手机ROM变化而变化
        option.setFirstLocType(LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC)  //可选，设置首次定位模式，即首次定位可获取当前位置新鲜度更高的定位结果
        option.setScanSpan(20000)// 定位间隔
        // GNSS is turned on only in high-accuracy mode, so Still mode relies on network
        // positioning.
        option.setOpenGnss(locationMode == LocationClientOption.LocationMode.Hight_Accuracy)

        option.setIgnoreKillProcess(true)

        option.SetIgnoreCacheException(false)

        option.setWifiCacheTimeOut(60 * 60 * 1000)

        option.setEnableSimulateGnss(false)

        option.setNeedNewVersionRgc(false)

        option.setLocationNotify(false)

        return option
    }

    /**
     * Still gives battery saving; every other MoveMode gives high accuracy.
     */
    private fun getLocationModeWithMoveMode(moveMode: MoveMode): LocationClientOption.LocationMode {
        return when (moveMode) {
            MoveMode.Still -> LocationClientOption.LocationMode.Battery_Saving
            else -> LocationClientOption.LocationMode.Hight_Accuracy
        }
    }

    /**
     * Flutter端通信
     **/
    private fun uploadLocationToFlutter(location: BDLocation) {
        try {
            // 检查eventSink是否可用
            if (eventSink != null) {
                // Any exception from the sink is caught and logged, so a Flutter-side failure
                // never interrupts fix handling.
                eventSink?.success(locationToMap(location))
                LogUtils.log(TAG, "位置信息已通过EventChannel上报给Flutter端")
            } else {
                LogUtils.error(TAG, "eventSink 为null 无法上报位置信息给Flutter端")
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "上报位置信息给Flutter端失败: ${e.message}")
        }

    }

    // 位置信息处理
    private fun handleLocation(location: BDLocation){
        // The mode is updated before nextLocationTime, and both use this fix.
        LogUtils.log(TAG, "handleLocation: 位置室内信息 ${location.userIndoorState}")
        val speed = location.speed
        // 运动模式判断
        val newMoveMode = moveUtil.checkMode(location)
        // Restarts only on a change, so repeated fixes in the same mode leave the client running.
        if (newMoveMode != curMoveMode) {
            LogUtils.log(TAG, "handleLocation: 定位模式改变 旧模式$curMoveMode 新模式$newMoveMode")
            curMoveMode = newMoveMode
            // 定位模式需要改变 重新启动定位
            restartLocation()
            // 当前定位为Still 静止状态 开始监听手机状态
            if(curMoveMode == MoveMode.Still){
                // Watching for movement only while Still lets a jump back to Move happen without
                // waiting for a fix.
                moveUtil.listenMovement(context, onMovementDetected)
            }
        }
        // 获得下次定位时间
        nextLocationTime = when {
            speed < MoveSpeedStill -> StillInterval
            speed < MoveSpeedWalking -> WalkingInterval
            speed < MoveSpeedDriving -> DrivingInterval
            else -> DrivingInterval
        }

    }

    /**
     * Stops at once and builds the new option only when the 2 s delayed runnable runs, so it uses
     * curMoveMode as it is at that moment.
     */
    private fun restartLocation() {
        mLocationClient.stop()
        handler.postDelayed({
            mLocationClient.locOption = initLocationOption(getLocationModeWithMoveMode(curMoveMode))
            mLocationClient.start()
        }, 2000)
    }

    // 百度定位信息监听器
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            LogUtils.log(TAG,"onReceiveLocation: 收到百度定位位置信息 $location")

            // A fix that arrives ends the alarm-held wake lock early instead of waiting for its 60
            // s timeout.
            if (wakeLock.isHeld) {
                LogUtils.log(TAG,"onReceiveLocation: 定位信息收到 释放唤醒锁")
                wakeLock.release()
            }
            // 仅处理定位成功的位置信息 其余视为错误
            if (location.locType == BDLocation.TypeGpsLocation
                || location.locType == BDLocation.TypeNetWorkLocation
                || location.locType == BDLocation.TypeOffLineLocation
                || location.locType == BDLocation.TypeCacheLocation) {
                // Fixes with radius 60 or more are dropped but still count as successes, so they
                // reset errorLocationTime at 227.
                if (location.radius < 60) {
                    onLocationUpdate?.invoke(location)
                    // 运动模式判断与下次定位间隔
                    handleLocation(location)
                    // 上报给Flutter端
                    uploadLocationToFlutter(location)
                } else {
                    LogUtils.log(TAG,"onReceiveLocation: 位置信息精度不够 不处理")
                }

                errorLocationTime = 0
            } else {
                errorLocationTime += 1
                LogUtils.error(TAG,"位置信息错误  不处理 连续错误次数$errorLocationTime")
                // 如果连续错误次数超过阈值，则重新启动定位
                if (errorLocationTime > ErrorLocationTimeThreshold) {
                    LogUtils.error(TAG,"位置信息错误  连续错误次数超过阈值次数$ErrorLocationTimeThreshold 重新启动定位")
                    // For example, ten failures leave the count at 10; the eleventh makes it 11,
                    // which is above 10, so the client restarts and the count returns to 0.
                    mLocationClient.restart()
                    // 重置连续错误次数
                    errorLocationTime = 0
                }
            }
        }

    }

    /**
     * The first alarm fires after StillInterval (60 s), because nextLocationTime starts at that
     * value until a fix updates it.
     */
    override fun startLocation(notificationId: Int, notification: Notification) {
        mLocationClient.start()
        mLocationClient.enableLocInForeground(notificationId,notification)
        // 启动闹钟轮询
        getNextLocation()
    }

    override fun stopLocation() {
        try {
            // Stopping only when started means a repeated call does nothing.
            if (mLocationClient.isStarted) {
                mLocationClient.stop()
                LogUtils.log(TAG,"stopLocation: 停止定位成功")
            }
        } catch (e: Exception) {
            LogUtils.error(TAG,"stopLocation: 停止定位失败: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun getLocation() {
        LogUtils.log(TAG,"getLocation: 申请单次定位")
        mLocationClient.requestLocation()
    }

    // 闹钟接收定时器
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    class LocationAlarmReceiver : BroadcastReceiver() {
        val TAG: String = "LocationAlarmReceiver"

        override fun onReceive(context: Context, intent: Intent) {
            LogUtils.log(TAG,"LocationAlarmReceiver 定时器到了 短暂获取唤醒锁")
            // The timeout releases the lock after 60 s even if no fix arrives.
            weakLocationUtils?.get()?.wakeLock?.acquire(60 * 1000)

            weakLocationUtils?.get()?.mLocationClient?.requestLocation()
            LogUtils.log(TAG,"LocationAlarmReceiver mLocationClient申请定位")

            // Scheduling the next alarm from inside the receiver keeps the chain going, each link
            // using the latest nextLocationTime.
            weakLocationUtils?.get()?.getNextLocation()
        }
    }

    private fun getNextLocation(){
        LogUtils.log(TAG,"getNextLocation: 重新请求位置信息 间隔-- $nextLocationTime 毫秒")

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val intent = Intent(context, LocationAlarmReceiver::class.java)

        // Request code 0 with the same Intent gives the same PendingIntent each time, so a new
        // alarm replaces any alarm still pending.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // nextLocationTime毫秒后触发
        val triggerTime = SystemClock.elapsedRealtime() + nextLocationTime
        // 处理Android12 权限问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !(alarmManager?.canScheduleExactAlarms() ?: false)) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            context.startActivity(intent)
            return
        }
        alarmManager?.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)
    }
}
