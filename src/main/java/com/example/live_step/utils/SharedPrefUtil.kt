/*
 * Wraps one private preferences file opened from the application context. init must run before
 * getString or putString, or the lateinit field throws. putString's apply updates memory at once
 * and writes to disk in the background.
 */
package com.example.live_step.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences工具类，应用内共用一个文件
 */
object SharedPrefUtil {
    private const val PREF_NAME = "live_step"

    private lateinit var sharedPreferences: SharedPreferences

    fun init(context: Context) {
        sharedPreferences = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String?): String? {
        return sharedPreferences.getString(key, default)
    }

    fun putString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }
}
