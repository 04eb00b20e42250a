/*
 * Contract for a location backend: start with a notification, stop, and request one fix.
 */
package com.example.live_step

import android.app.Notification

interface LocationInterface {
    //启动定位服务
    fun startLocation(notificationId: Int, notification: Notification)

    //停止定位服务
    fun stopLocation()

    //获取位置信息
    fun getLocation()
}
