/*
 * Sends each message to Logcat at debug or error level. Once init has set the file, it also
 * appends a timestamped line there; before init, only Logcat gets the message.
 */
package com.example.live_step.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志工具类
 * 每条日志写入Logcat；init之后同时追加到应用files目录下的日志文件，崩溃后记录仍然保留
 */
object LogUtils {
    private const val LOG_FILE_NAME = "live_step.log"

    @Volatile
    private var logFile: File? = null

    fun init(context: Context) {
        logFile = File(context.filesDir, LOG_FILE_NAME)
    }

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
        writeToFile("D", tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
        writeToFile("E", tag, msg)
    }

    // 追加到日志文件：时间 级别/标签: 内容
    @Synchronized
    private fun writeToFile(level: String, tag: String, msg: String) {
        // The method is synchronized on the object, so lines from several threads are appended one
        // at a time. A failed write is reported to Logcat only and never reaches the caller.
        val file = logFile ?: return
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            file.appendText("$time $level/$tag: $msg\n")
        } catch (e: Exception) {
            Log.e("LogUtils", "写入日志文件失败: ${e.message}")
        }
    }
}
