/*
 * Wraps the Huawei fused location client as a provider that delivers one fix per request as a
 * BDLocation in BD09 coordinates. startLocation must run first: it creates the client, sets the
 * request to a single high-accuracy update, builds the shared callback once, makes the first
 * request and turns on background location with the caller's notification. Each later getLocation
 * reuses the same request and callback. The callback drops a fix that repeats the last accepted
 * coordinates or whose accuracy is worse than 100 m, converts the rest and hands them to
 * onLocationUpdate.
 */
package com.example.live_step

import android.app.Notification
import android.content.Context
import android.location.Location
import android.os.Looper

import com.baidu.location.BDLocation
import com.example.live_step.utils.CoordinateConverter
import com.example.live_step.utils.LogUtils
import com.example.live_step.utils.TimeUtil
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices

class LocationUtilHw(
    private val context: Context,
    private val onLocationUpdate: ((BDLocation) -> Unit)? = null
) : LocationInterface {
    /**
     * Assigned only in startLocation, so calling stopLocation or getLocation before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private var mLocationCallback: LocationCallback? = null
    /**
     * Last fix passed to onLocationUpdate, used only for the duplicate check; rejected fixes never
     * replace it.
     */
    private var lastLocation: Location? = null
    private val mLocationRequest = LocationRequest()

    private val TAG = "LocationUtilHw"

    override fun startLocation(notificationId: Int, notification: Notification) {
        // 位置服务的入口类
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        // 配置位置参数
        mLocationRequest.apply {
            // With one update per request, the request ends after a single delivery, so repeated
            // fixes come only from repeated getLocation calls.
            this.numUpdates = 1 // 只获取一次
            this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY // 优先高精度
        }

        // 初始化位置回调
        if (mLocationCallback == null) {
            // Built only once, so a repeated startLocation reuses the same object and
            // removeLocationUpdates targets the callback that was registered.
            mLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    //返回位置更新信息
                    locationResult?.locations?.forEach {
                        LogUtils.log(TAG, "onReceiveLocation: 收到华为的位置信息 $it")
                        // Exact equality on both coordinates; the first fix always passes because
                        // lastLocation is null, and a change in either value keeps the fix.
                        if (lastLocation?.longitude == it.longitude && lastLocation?.latitude == it.latitude) {
                            LogUtils.log(TAG, "onReceiveLocation: 收到的位置信息与上一个一样，丢弃")
                            return@forEach
                        }

                        // Accuracy is a radius in metres, so 150 is dropped while exactly 100 is
                        // kept.
                        if (it.accuracy > 100) {
                            LogUtils.log(TAG, "onReceiveLocation: 收到的位置信息精度大于100，丢弃")
                            return@forEach
                        }

                        // Fused results are WGS84, while consumers of BDLocation here expect BD09,
                        // so the coordinates are converted before packing.
                        val (bdLat, bdLng) = CoordinateConverter.wgs84ToBd09(
                            it.latitude,
                            it.longitude
                        )

                        // 创建 BDLocation 对象
                        val bdLocation = BDLocation().apply {
                            latitude = bdLat // WGS84 -> BD09 转换后的纬度
                            longitude = bdLng // WGS84 -> BD09 转换后的经度
                            altitude = it.altitude // 华为 API 的高度信息
                            radius = it.accuracy // 华为 API 的精度信息
                            speed = it.speed // 华为 API 的速度信息
                            direction = it.bearing // 华为 API 的方向信息
                            // it.time is epoch milliseconds; TimeUtil turns it into the text
                            // stored in BDLocation.time.
                            time =
                                TimeUtil.logTimeMillisToFormatted(it.time) // 使用 TimeUtil 工具类
                            locType = BDLocation.TypeGpsLocation // 华为 API 使用 GPS 定位
                            coorType = "bd09ll" // 转换后的坐标类型 BD09LL
                        }

                        // 回调到外部函数
                        onLocationUpdate?.invoke(bdLocation)

                        // Set only after the update is handed on, so a duplicate or inaccurate fix
                        // never becomes the comparison point.
                        lastLocation = it
                    }
                }
            }
        }

        // 请求位置更新
        fusedLocationProviderClient.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.getMainLooper()
        )

        // 启动前台服务
        fusedLocationProviderClient.enableBackgroundLocation(notificationId, notification)
    }

    override fun stopLocation() {
        fusedLocationProviderClient.disableBackgroundLocation()
        mLocationCallback.let {
            // Success or failure is only logged; the caller is not told whether updates actually
            // stopped.
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
                .addOnSuccessListener { LogUtils.log(TAG, "stopLocation: 停止位置更新成功") }
                .addOnFailureListener { LogUtils.log(TAG, "stopLocation: 停止位置更新失败") }
        }
    }

    override fun getLocation() {
        LogUtils.log(TAG, "getLocation: 单次定位")
        // Reuses the single-update request, so each call yields at most one callback and one
        // possible fix.
        fusedLocationProviderClient.requestLocationUpdates(
            mLocationRequest,
            //请求位置信息的回调
            mLocationCallback,
            //在主线程获取定位信息
            Looper.getMainLooper()
        )
    }
}
