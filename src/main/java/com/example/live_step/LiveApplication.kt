/*
 * Sets up process-wide state when the app starts. The logging and shared-preference helpers are
 * initialized first, then consent is given to the Baidu location client, and finally an
 * uncaught-exception handler is installed. That handler logs each crash in detail and then passes
 * it to whichever handler was installed before it, so the usual crash behaviour still follows.
 */
package com.example.live_step

import com.baidu.location.LocationClient
import com.baidu.mapapi.base.BmfMapApplication
import com.example.live_step.utils.LogUtils
import com.example.live_step.utils.SharedPrefUtil

class LiveApplication : BmfMapApplication() {

    override fun onCreate() {
        super.onCreate()
        // Any exception here is logged and swallowed, so onCreate still returns; a failure in an
        // earlier step skips the later ones, including the crash handler.
        try {
            // 初始化日志工具类
            LogUtils.init(this)

            // 初始化SharedPreferences工具类（服务可能在没有MainActivity时启动）
            SharedPrefUtil.init(this)

            // 同意隐私协议
            LocationClient.setAgreePrivacy(true)

            // 设置全局异常捕获
            setupGlobalExceptionHandler()
        } catch (error: Exception) {
            LogUtils.error("LiveApplication", "LiveApplication初始化失败: ${error.message}")
            error.printStackTrace()
        }
    }

    /**
     * 设置全局异常捕获，记录异常信息后交给默认处理器
     */
    private fun setupGlobalExceptionHandler() {
        // Read before replacing it so the new handler can chain to it; if it is null, nothing runs
        // after the logging.
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // 记录异常信息到日志
                LogUtils.error("GlobalException", "未捕获的异常 - 线程: ${thread.name}")
                LogUtils.error("GlobalException", "异常类型: ${throwable.javaClass.simpleName}")
                LogUtils.error("GlobalException", "异常信息: ${throwable.message}")

                // 记录堆栈跟踪
                val stackTrace = throwable.stackTrace
                val stackTraceString = StringBuilder()
                for (element in stackTrace) {
                    // Each frame becomes "at Class.method(File:line)"; a frame with no source info
                    // shows a null file name or a negative line number.
                    stackTraceString.append("    at ${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})\n")
                }
                LogUtils.error("GlobalException", "堆栈跟踪:\n$stackTraceString")

                // 记录原因
                var cause = throwable.cause
                var causeLevel = 1
                // Walks the cause chain outward from level 1, e.g. a RuntimeException wrapping an
                // IOException logs the IOException as level 1.
                while (cause != null) {
                    LogUtils.error(
                        "GlobalException",
                        "原因异常 ${causeLevel}: ${cause.javaClass.simpleName} - ${cause.message}"
                    )
                    cause = cause.cause
                    causeLevel++
                }

            } catch (e: Exception) {
                // 日志记录本身出错
                LogUtils.error("GlobalException", "处理全局异常时出错: ${e.message}")
            } finally {
                // 调用系统默认处理器，让系统正常处理崩溃
                if (defaultExceptionHandler != null) {
                    // Runs in finally, so the previous handler still gets the crash even when the
                    // logging above threw.
                    defaultExceptionHandler.uncaughtException(thread, throwable)
                }
            }
        }
    }
}
