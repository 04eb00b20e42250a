/*
 * Formats and parses in the device's default time zone, building a new SimpleDateFormat on every
 * call.
 */
package com.example.live_step.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时间工具类，按本地时区格式化和解析
 */
object TimeUtil {
    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    // 当前时间按指定格式输出
    fun getNowTime(pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
    }

    // 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss
    fun logTimeMillisToFormatted(millis: Long): String {
        return SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).format(Date(millis))
    }

    // 本地时间 yyyy-MM-dd HH:mm:ss 转为Unix时间戳（秒）
    fun convertToUTC(time: String): Long {
        // Integer division drops the milliseconds, so a time and the same time plus 999 ms give
        // the same second. Text that does not match the pattern makes parse throw.
        return SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).parse(time)!!.time / 1000
    }
}
