/*
 * Converts a WGS-84 latitude and longitude to BD-09 in two stages. wgs84ToBd09 first calls
 * wgs84ToGcj02, which builds offsets from the series transformLat and transformLng and scales them
 * by the ellipsoid's curvature at that latitude. It then shifts the resulting GCJ-02 point in
 * polar form. Every function is pure, keeps no state, and takes and returns latitude before
 * longitude.
 */
package com.example.live_step.utils

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标转换：WGS-84 -> GCJ-02 -> BD-09（公开公式）
 */
object CoordinateConverter {
    private const val A = 6378245.0 // 克拉索夫斯基椭球长半轴
    private const val EE = 0.00669342162296594323 // 偏心率平方
    private const val X_PI = PI * 3000.0 / 180.0

    // 返回 Pair(纬度, 经度)
    fun wgs84ToBd09(lat: Double, lng: Double): Pair<Double, Double> {
        val (gcjLat, gcjLng) = wgs84ToGcj02(lat, lng)
        // The GCJ-02 point is handled as a radius z and an angle theta, each given a small sine or
        // cosine perturbation before it is turned back into latitude and longitude.
        val z = sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * sin(gcjLat * X_PI)
        val theta = atan2(gcjLat, gcjLng) + 0.000003 * cos(gcjLng * X_PI)
        return Pair(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
    }

    private fun wgs84ToGcj02(lat: Double, lng: Double): Pair<Double, Double> {
        // Both series take the point's offset in degrees from 105° east, 35° north.
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        // The series values become degrees. Latitude is divided by the meridian radius
        // A(1-EE)/magic^1.5, and longitude by the parallel radius A/sqrt(magic)·cos(lat).
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return Pair(lat + dLat, lng + dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
