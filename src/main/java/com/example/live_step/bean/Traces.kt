package com.example.live_step.bean

/**
 * 轨迹点，字段名即轨迹服务端读取的JSON键
 */
data class Traces(
    val coord_type_input: String,
    val direction: Int,
    val height: Double,
    val latitude: Double,
    val loc_time: String,
    val longitude: Double,
    val radius: Float,
    val speed: Float
)
