/*
 * Decides whether the user is still or moving from Baidu location fixes, and separately flags
 * movement from accelerometer readings. checkMode keeps curMoveMode and a counter across calls. It
 * flips the mode only after three consecutive fixes disagree with it, or at once when a still-mode
 * fix without speed lands outside a 100 m fence around the mean of three cached fixes.
 * listenMovement registers an accelerometer listener that judges 100-sample windows and calls back
 * only when the result changes; stopListenerMovement unregisters it. The location path and the
 * sensor path share no state.
 */
package com.example.live_step.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.baidu.location.BDLocation
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class MoveUtil {
    private val tag = "MoveUtil"
    private val MoveSpeedStill: Float = 1f // 低于此速度视为静止
    private val MoveSpeedWalking: Float = 7f
    private val MoveSpeedDriving: Float = 20f
    private var curMoveMode = MoveMode.Still
    /**
     * Counts consecutive fixes that point away from curMoveMode; reaching moveModeChangeThreshold
     * flips the mode.
     */
    private var moveModeChangeCount = 0
    private val moveModeChangeThreshold = 3
    private val fenceRadius = 100 // 用于判断是否在围栏内的范围，单位：米
    /**
     * Holds up to three fixes, gathered only while still and without speed. Any fix with speed, or
     * any mode flip, empties it.
     */
    private val lastThreeLocation = mutableListOf<BDLocation>()

    // 根据速度或历史位置（3个位置）等信息，来判断用户的当前状态静止or运动
    fun checkMode(location: BDLocation): MoveMode {
        // While still, speeds 2, 3 and 5 raise the count to 1, 2 and 3, and the third fix flips
        // the mode to Move. A speed of exactly 1 matches neither branch and resets the count.
        if (location.hasSpeed()) {
            lastThreeLocation.clear()  //只保存静止时的位置
            val speed = location.speed
            val radius = location.radius
            if (speed < MoveSpeedStill && curMoveMode != MoveMode.Still){
                moveModeChangeCount++  // 运动中的速度很低，那也算
            }else if (speed > MoveSpeedStill && curMoveMode == MoveMode.Still){
                moveModeChangeCount++   // 原先为静止模式，并且速度很大，那也算
            }else{
                moveModeChangeCount = 0 // 其余都不算，包括 原先是运动模式，现在速度很低，也会清零重新判断；原来是静止模式，仍是低速或者没有速度也清零重新判断
            }
            LogUtils.log(tag,"checkMode: 速度判断模式改变 speed: $speed "+ " 精度 radiu: $radius"+" 次数："+moveModeChangeCount)
        }else if (curMoveMode == MoveMode.Move){
            moveModeChangeCount++
            LogUtils.log(tag,"checkMode: 运动模式，而且没有速度，说明是静止的。直接修改模式计数+1")
        }else {// 静止模式且没有速度，根据历史位置判断
            // The first three speedless fixes while still only fill the cache and return the mode
            // unchanged.
            if (lastThreeLocation.size < 3){// 缓存三个位置
                moveModeChangeCount = 0
                lastThreeLocation.add(location)
                return curMoveMode
            }
            // The center is a plain average of the three latitudes and longitudes, and the
            // accuracy radii are averaged the same way.
            val centerLat = (lastThreeLocation[0].latitude + lastThreeLocation[1].latitude + lastThreeLocation[2].latitude)/3
            val centerLong = (lastThreeLocation[0].longitude + lastThreeLocation[1].longitude + lastThreeLocation[2].longitude)/3
            val centerRadius = (lastThreeLocation[0].radius + lastThreeLocation[1].radius + lastThreeLocation[2].radius) / 3
            val distance = calculateDistance(centerLat, centerLong, centerRadius, location.latitude, location.longitude,location.radius)
            LogUtils.log(tag, "checkMode: 计算距离 distance: $distance")
            //判断当前位置和之前三个位置是否在围栏中
            if (distance > fenceRadius){
                // 4 is above the threshold of 3, so one fix outside the fence flips the mode to
                // Move at once. Inside the fence the count stays, and the new fix is not cached.
                moveModeChangeCount = 4 // 判断：不在范围内就认为有改变
                LogUtils.log(tag,"checkMode: 有位置在围栏外就认为有改变 distance: $distance"+" 次数："+moveModeChangeCount)
            }
        }

        // 超过阈值，才改变模式
        if (moveModeChangeCount >= moveModeChangeThreshold){
            // On a flip the cache and the counter restart, so the new mode needs fresh evidence
            // before it changes again.
            lastThreeLocation.clear()
            curMoveMode = if (curMoveMode == MoveMode.Still) MoveMode.Move else MoveMode.Still// 模式的取反
            moveModeChangeCount = 0
        }
        return curMoveMode
    }

    private fun calculateDistance(
        latitudeCenter: Double, longitudeCenter: Double, centerRadius: Float,
        latitude: Double, longitude: Double, radius: Float
    ): Double {

        val earthRadius = 6371000.0 // 地球半径，单位：米
        val dLat = Math.toRadians(latitude - latitudeCenter)
        val dLon = Math.toRadians(longitude - longitudeCenter)
        // Haversine: a is the squared half-chord between the points and c is the central angle in
        // radians, so earthRadius * c is the ground distance in metres.
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(latitudeCenter)) * cos(
            Math.toRadians(
                latitude
            )
        ) * sin(dLon / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        // Haversine ground distance minus the mean of the two accuracy radii, at least 0.
        // For example, 150 m apart with radii 40 and 60 gives 150 - 50 = 100, which is not
        // beyond the 100 m fence; 0 m apart with radii of 250 gives 0.
        return (earthRadius * c - (centerRadius + radius) / 2).coerceAtLeast(0.0) //根据两个定位的精度来
    }

    var sensorManager: SensorManager? = null
    var sensorListener : SensorEventListener? = null

    fun listenMovement(context: Context, onMovementDetected: (Boolean) -> Unit){
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) // 加速度
        // The 100-sample window with the 20000 µs period requested below spans about 2 s, and
        // windows do not overlap. minSignificantValues is 20.
        val windowSize = 100 // 滤波窗口大小（20ms * 100 = 2s）
        val movementThreshold = 1.5f // 运动判定阈值（m/s²）
        val minSignificantValues = windowSize / 5
        val buffer = mutableListOf<Float>()
        // The listener captures buffer and lastResult, so they persist between events. lastResult
        // starts false, so a first still window reports nothing.
        var lastResult = false

        sensorListener = object : SensorEventListener {

            override fun onSensorChanged(event: SensorEvent) {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]

                // 计算合加速度值
                val magnitude = sqrt(x * x + y * y + z * z)

                // 将新值加入缓冲区
                buffer.add(magnitude)

                // 当缓冲区满时进行处理
                if (buffer.size >= windowSize) {
                    // 计算平均值
                    val avgMagnitude = buffer.average().toFloat()

                    // 计算峰值和谷值
                    val maxValue = buffer.maxOrNull() ?: 0f
                    val minValue = buffer.minOrNull() ?: 0f

                    // 计算加速度变化幅度
                    val amplitudeRange = maxValue - minValue

                    // 检测显著变化点的数量
                    val deltaThreshold = 0.2f // 显著变化的阈值
                    // At rest, gravity adds about 9.8 to every magnitude, but both tests use the
                    // spread and the deviation from the window mean, so a constant offset cancels.
                    // Moving needs a range over 1.5 and more than 20 of 100 samples off the mean
                    // by over 0.2.
                    val significantChanges = buffer.count {
                        abs(it - avgMagnitude) > deltaThreshold
                    }

                    // 综合判断运动状态
                    val isMoving = amplitudeRange > movementThreshold &&
                            significantChanges > minSignificantValues

                    // 状态变化时更新
                    if (isMoving != lastResult) {
                        // Only transitions are reported, so windows judged still, moving, moving
                        // give one callback, with true.
                        onMovementDetected(isMoving)
                        lastResult = isMoving
                    }

                    // 清除旧数据
                    buffer.clear()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // 无需处理精度变化
            }
        }

        // The period is a hint; the system may deliver events faster or slower, which changes the
        // real window length.
        sensorManager?.registerListener(
            sensorListener,
            accelerometer,
            20000 // 采样频率（微秒）50Hz
        )
    }

    fun stopListenerMovement(){
        // Unregisters the listener from the latest listenMovement call; before any such call
        // sensorManager is null and this does nothing.
        sensorManager?.unregisterListener(sensorListener)
    }
}
