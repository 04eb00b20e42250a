package com.example.live_step.bean

/**
 * 轨迹服务端的应答，status为0表示该批轨迹已接收
 */
data class BaiduEyeResponse(
    val status: Int = 0,
    val message: String? = null
)
