/*
 * Tracks position with the platform LocationManager and hands each fix on as a BDLocation.
 * Coordinates are converted from WGS84 to bd09ll, and the fix is always tagged as a GPS fix.
 * MoveUtil.checkMode runs on every fix, and a mode change swaps between two update profiles. Both
 * profiles, and the single network request, use one listener, so every fix takes the same path.
 * There is no Flutter upload, no alarm and no accuracy filter here.
 */
package com.example.live_step

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper

import com.baidu.location.BDLocation
import com.example.live_step.utils.CoordinateConverter
import com.example.live_step.utils.LogUtils
import com.example.live_step.utils.MoveMode
import com.example.live_step.utils.MoveUtil
import com.example.live_step.utils.TimeUtil

class LocationUtils2(
    context: Context,
    private val onLocationUpdate: ((BDLocation) -> Unit)? = null
) : LocationInterface {
    private val TAG = "LocationUtils2"
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // 定义全局变量记录当前模式
    private var curMoveMode : MoveMode = MoveMode.Still
    private val moveUtil = MoveUtil()

    // 定义LocationListener
    private val locationListener = LocationListener { location ->

        LogUtils.log(TAG, "onReceiveLocation: 收到系统的位置信息 $location")
        // The conversion makes the coordinates match the "bd09ll" coorType set below.
        val (lat, lng) = CoordinateConverter.wgs84ToBd09(location.latitude, location.longitude)
        // 创建并填充 BDLocation 对象
        val bdLocation = BDLocation()
        bdLocation.latitude = lat
        bdLocation.longitude = lng
        bdLocation.altitude = location.altitude
        // Accuracy is copied into radius unfiltered, so callers receive every fix the provider
        // sends.
        bdLocation.radius = location.accuracy
        bdLocation.speed = location.speed
        bdLocation.direction = location.bearing
        // The timestamp is the device clock when the callback runs, not the time of the fix.
        bdLocation.time = TimeUtil.getNowTime("yyyy-MM-dd HH:mm:ss")
        // 手动设置位置类型
        bdLocation.locType = BDLocation.TypeGpsLocation
        bdLocation.coorType = "bd09ll"

        // 处理位置更新
        onLocationUpdate?.invoke(bdLocation)
        LogUtils.log("Location", "位置信息 provider: ${location} ")

        // 运动模式改变时切换定位策略
        val newMoveMode = moveUtil.checkMode(bdLocation)
        // Move switches to a 5 s / 3 m profile, and anything else to a 20 s / 20 m profile.
        if (newMoveMode != curMoveMode) {
            curMoveMode = newMoveMode
            if (curMoveMode == MoveMode.Move) changeMoveLocation() else changeStillLocation()
        }

    }

     /**
      * The notification arguments are unused, and tracking always starts in the Still profile,
      * matching curMoveMode's initial value.
      */
     override fun startLocation(notificationId: Int, notification: Notification) {

         changeStillLocation()
    }

    override fun stopLocation() {
        // This removes every request that uses locationListener, so both profile switches call it
        // first to keep only one profile active.
        locationManager.removeUpdates(locationListener)
    }

    // 更换定位策略为移动状态
    private fun changeMoveLocation() {
        stopLocation()

        // 定位间隔3米 时间间隔5秒
        locationManager.requestLocationUpdates(
            getFusedProvider(),
            5*1000,
            3f, locationListener
        )
    }

    // 更换定位策略为静止状态
    @SuppressLint("MissingPermission")
    private fun changeStillLocation() {
        stopLocation()

        // 定位间隔20米 时间间隔20秒
        locationManager.requestLocationUpdates(
            getFusedProvider(),
            20*1000,
            20f, locationListener
        )
    }

    /**
     * Android 12 and later returns FUSED_PROVIDER, and earlier versions, which lack it, return
     * GPS_PROVIDER.
     */
    private fun getFusedProvider(): String {
        // On API 31 or higher, FUSED_PROVIDER is used; otherwise GPS_PROVIDER.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            LocationManager.FUSED_PROVIDER
        } else {
            LocationManager.GPS_PROVIDER
        }
    }

    /**
     * The single network fix is delivered on the main looper to the same listener, so it can also
     * change the mode and the update profile.
     */
    override fun getLocation() {
        // Check for location permissions before requesting location
        // You should ensure that ACCESS_FINE_LOCATION permission is granted by the user
        // in your app's code outside of this service
       try {
           LogUtils.log(TAG,"开始单次定位")

           // 从网络获取
           locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper())
       } catch (e: SecurityException) {
           LogUtils.log(TAG,"Location permission denied $e" )

       } catch (e: Exception) {
           LogUtils.log(TAG, "Failed to get location $e")
       }
    }

}
