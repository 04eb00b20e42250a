/*
 * Bridges the Flutter UI to the native location service through two channels. Dart calls on the
 * method channel start or stop LocationService, or read the service's last stored fix. Starting
 * also persists the user id. The started service gets a Messenger that wraps locationHandler, so
 * the fixes it sends back arrive on the main thread. There they are flattened into a map and
 * pushed to Dart through the event sink. That sink exists only while Dart is listening, so fixes
 * that arrive with no listener are dropped.
 */
package com.example.live_step

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.content.ContextCompat
import com.example.live_step.utils.SharedPrefUtil
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    private val METHOD_CHANNEL = "com.example.live_step/trace"
    private val EVENT_CHANNEL = "com.example.live_step/location_events"
    
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null

    // 用于接收LocationService传来的位置消息
    private val locationHandler = object : Handler(Looper.getMainLooper()) {
        // Only messages whose what is 1 are handled, and all others are ignored. Bundle getters
        // return 0 or null for keys the sender did not put, so a missing field reaches Dart as 0
        // or null instead of failing.
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                val locationData = msg.data
                val latitude  = locationData.getDouble("latitude")
                val longitude  = locationData.getDouble("longitude")
                val timestamp  = locationData.getString("timestamp")
                val radius  = locationData.getFloat("radius")
                val direction  = locationData.getFloat("direction")
                val speed  = locationData.getFloat("speed")
                val height  = locationData.getDouble("height")
                val coordType  = locationData.getString("coordType")
                // 将数据转换为Map，准备返回给Flutter
                val locationMap = mapOf(
                        "latitude" to latitude,
                        "longitude" to longitude,
                        "timestamp" to timestamp,
                        "radius" to radius,
                        "direction" to direction,
                        "speed" to speed,
                        "height" to height,
                        "coordType" to coordType
                )

                // 通过EventChannel返回给Flutter
                eventSink?.success(locationMap)
            }
        }
    }

    /**
     * Wraps the handler so it can travel as an Intent extra; Messages the service sends through it
     * are delivered to handleMessage on the main looper.
     */
    private val mainMessenger = Messenger(locationHandler)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Must run before any SharedPrefUtil read or write, including the userId save in
        // startTrace.
        SharedPrefUtil.init(this)
        
        // 设置MethodChannel，用于从Flutter调用原生方法
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
        
        // 设置EventChannel，用于从原生向Flutter推送实时数据
        eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
        eventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Stored so handleMessage can push events, and handed to LocationUtils together
                // with the method channel; onCancel clears it, which turns later pushes into
                // no-ops.
                eventSink = events
                // 注册消息通道给LocationUtils
                LocationUtils.setChannels(methodChannel!!, eventSink)
            }
            
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                // 接收uid并启动轨迹服务
                "startTrace" -> {
                    // A missing userId falls back to "2", and only an explicitly empty string is
                    // rejected; the return ends the handler before anything is saved or started.
                    val userId = call.argument<String>("userId") ?: "2"
                    if (userId.isEmpty()) {
                        result.error("INVALID_ARGUMENT", "userId不能为空", null)
                        return@setMethodCallHandler
                    }
                    
                    // 保存uid到SharedPreferences
                    SharedPrefUtil.putString("userId", userId)

                    // The id is saved before the service starts, and TraceUploadService reads that
                    // key once, when it is constructed.
                    val serviceIntent = Intent(this, LocationService::class.java).apply {
                        putExtra("messenger", mainMessenger)
                    }
                    // ContextCompat calls startForegroundService on API 26 and above and plain
                    // startService below.
                    ContextCompat.startForegroundService(this, serviceIntent)

                    result.success("轨迹服务启动成功")
                }

                // 停止轨迹服务
                "stopTrace" -> {
                    val serviceIntent = Intent(this, LocationService::class.java)
                    // No messenger is needed here, because the intent only has to name the service
                    // class.
                    stopService(serviceIntent)
                    result.success("轨迹服务停止成功")
                }
                
                // 获取当前位置
                "getCurrentLocation" -> {
                    // Reads the service's shared last fix directly, so Dart receives null until
                    // one has been recorded.
                    val lastLocation = LocationService.lastLocation
                    if (lastLocation != null) {
                        result.success(LocationUtils.locationToMap(lastLocation))
                    } else {
                        result.success(null)
                    }
                }
                
                // 更新上传间隔（可选）
                "updateInterval" -> {
                    result.success("更新间隔成功")
                }
                
                else -> {
                    // Method names not listed above are reported to Dart as not implemented.
                    result.notImplemented()
                }
            }
        }
    }
}
