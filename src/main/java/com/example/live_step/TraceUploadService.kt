/*
 * Buffers location fixes and posts them as JSON batches to an HTTP endpoint that can be
 * configured. Fixes that still fail after retries are kept in SharedPreferences. addLocation fills
 * an in-memory queue, and every fifth fix triggers uploadBatch, which passes five fixes to
 * uploadLocationsWithRetry; forceUpload drains whatever is left. Lists longer than 90 are split
 * and staggered, retries are scheduled on a main-looper handler, and exhausted batches are merged
 * into the stored "failed_locations" list. Creating an instance resubmits that stored list, and
 * each batch that later succeeds is removed from it by comparing serialized JSON.
 */
package com.example.live_step

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baidu.location.BDLocation
import com.example.live_step.bean.BaiduEyeResponse
import com.example.live_step.bean.Traces
import com.example.live_step.utils.HttpUtil
import com.example.live_step.utils.LogUtils
import com.example.live_step.utils.SharedPrefUtil
import com.example.live_step.utils.TimeUtil
import com.example.live_step.utils.roundTo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

/**
 * 百度轨迹上传服务
 * 负责批量收集位置数据并上传到/api/traces/batch接口，支持重试机制
 */
class TraceUploadService(private val context: Context) {
    
    companion object {
        private const val TAG = "TraceUploadService"
        /**
         * addLocation triggers uploadBatch once the queue reaches this size, so with steady input
         * a request goes out on every fifth fix.
         */
        private const val BATCH_SIZE = 5 // 每5个点上传一次
        /**
         * Counts retries after the first attempt, so a batch gets four attempts spaced 5 s apart
         * before it is stored.
         */
        private const val MAX_RETRY_COUNT = 3 // 最大重试次数
        private const val API_URL = "http://192.168.0.103:8082/api/traces/batch" // 默认服务器地址，可由设置api_url修改
        /**
         * SharedPreferences key whose value, when present, replaces API_URL as the upload target
         * on every request.
         */
        const val API_URL_KEY = "api_url" // 上传地址的设置项
        /**
         * Largest list sent in one request; longer lists are chunked to this size.
         */
        private const val MAX_UPLOAD_SIZE = 90 // 单次最大上传数量
    }
    
    /**
     * Every access to the queue goes through a synchronized block on the queue itself.
     */
    private val locationQueue = mutableListOf<BDLocation>()
    /**
     * Used only for delayed retries and staggered batches, so those callbacks run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    /**
     * Read once, here, so a userId saved after construction is not seen by this instance.
     */
    private val userId = SharedPrefUtil.getString("userId", "2")

    /**
     * Running this in init resubmits stored failures as soon as an instance exists, before any new
     * fix is queued.
     */
    init {
        // 初始化时检查并上传失败的数据
        checkAndUploadFailedDataOnStartup()
    }
    
    /**
     * 启动时检查并上传失败的数据
     */
    private fun checkAndUploadFailedDataOnStartup() {
        try {
            // Counts with JSONArray, so no objects are deserialized; stored text that does not
            // parse gives 0 through the catch in getFailedLocationsCount.
            val failedCount = getFailedLocationsCount()
            if (failedCount > 0) {
                LogUtils.log(TAG, "启动时发现${failedCount} 个失败的位置数据，开始分批上传")
                uploadFailedLocationsInBatches()
            } else {
                LogUtils.log(TAG, "启动时检查：没有失败的位置数据")
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "启动时检查失败数据时出错: ${e.message}")
        }
    }
    
    /**
     * 添加位置数据到上传队列
     */
    fun addLocation(location: BDLocation) {
        synchronized(locationQueue) {
            locationQueue.add(location)
            LogUtils.log(TAG, "添加位置数据，当前队列大小: ${locationQueue.size}")
            
            // 达到批量大小时开始上传
            if (locationQueue.size >= BATCH_SIZE) {
                // uploadBatch locks the same queue again, which works because JVM monitors are
                // reentrant.
                uploadBatch()
            }
        }
    }
    
    /**
     * 批量上传位置数据（带重试机制）
     */
    private fun uploadBatch() {
        val locationsToUpload = mutableListOf<BDLocation>()
        
        synchronized(locationQueue) {
            if (locationQueue.size >= BATCH_SIZE) {
                // Takes the five oldest fixes, then removeAll drops every queued element equal to
                // one of them.
                locationsToUpload.addAll(locationQueue.take(BATCH_SIZE))
                locationQueue.removeAll(locationsToUpload)
            }
        }
        
        // The list stays empty when the queue already holds fewer than BATCH_SIZE fixes, and then
        // nothing is sent.
        if (locationsToUpload.isNotEmpty()) {
            LogUtils.log(TAG, "开始上传${locationsToUpload.size}个位置点")
            uploadLocationsWithRetry(locationsToUpload, 0)
        }
    }
    
    /**
     * 带重试机制的上传方法
     */
    private fun uploadLocationsWithRetry(locations: List<BDLocation>, retryCount: Int) {
        // 检查上传数量是否超过限制
        if (locations.size > MAX_UPLOAD_SIZE) {
            LogUtils.error(TAG, "上传数量超过最大限制${MAX_UPLOAD_SIZE}条，将分批上传")
            // Each chunk keeps the current retryCount, so it inherits the attempts already used.
            uploadLocationsInBatches(locations, retryCount)
            return
        }
        
        // On success the fixes are cleared from storage. On failure with retryCount 0, 1 or 2,
        // another attempt is scheduled 5 s later with the count raised by one. On failure at 3 the
        // fixes are stored. Trace: failures at 0, 1, 2 and 3 mean four requests, then storage.
        uploadLocations(locations) { success ->
            if (success) {
                LogUtils.log(TAG, "位置数据上传成功")
                // 已保存的数据上传成功后才从SharedPreferences删除
                removeFromSharedPreferences(locations)
            } else if (retryCount < MAX_RETRY_COUNT) {
                LogUtils.log(TAG, "上传失败，第${retryCount + 1}次重试")
                // 5秒后重试
                handler.postDelayed({
                    uploadLocationsWithRetry(locations, retryCount + 1)
                }, 5000)
            } else {
                LogUtils.error(TAG, "上传失败，已达到最大重试次数，保存到SharedPreferences")
                saveToSharedPreferences(locations)
            }
        }
    }
    
    /**
     * 分批上传超过限制的数据
     */
    private fun uploadLocationsInBatches(locations: List<BDLocation>, retryCount: Int) {
        // Example: 200 fixes become chunks of 90, 90 and 20, posted at 0, 5000 and 10000 ms, and
        // each chunk retries on its own.
        val batches = locations.chunked(MAX_UPLOAD_SIZE)
        LogUtils.log(TAG, "位置数据过多，分成${batches.size}批上传，每批${MAX_UPLOAD_SIZE}条")
        
        batches.forEachIndexed { index, batch ->
            handler.postDelayed({
                LogUtils.log(TAG, "开始上传第${index + 1}批数据，数量: ${batch.size}")
                uploadLocationsWithRetry(batch, retryCount)
            }, index * 5000L) // 每批间隔5秒
        }
    }
    
    /**
     * 执行实际的上传操作 - 使用公共HTTP工具类
     */
    private fun uploadLocations(locations: List<BDLocation>, callback: (Boolean) -> Unit) {
        // 转换位置数据为百度云轨迹格式
        val tracesItems = locations.map { location ->
            val latitude = location.latitude
            val longitude = location.longitude
            // Radius, height and speed are rounded to two decimals, and direction is truncated to
            // an Int.
            val radius = location.radius.roundTo(2)
            // A null coordinate type is sent as wgs84.
            val coorType = location.coorType ?: "wgs84"
            // location.time goes through TimeUtil.convertToUTC and is sent in its string form.
            val time = TimeUtil.convertToUTC(location.time).toString()
            val direction = location.direction.toInt()
            val height = location.altitude.roundTo(2)
            val speed = location.speed.roundTo(2)

            Traces(
                coord_type_input = coorType,
                direction = direction,
                height = height,
                latitude = latitude,
                loc_time = time,
                longitude = longitude,
                radius = radius,
                speed = speed
            )
        }

        // 构建请求体
        val body = mapOf(
            "userId" to userId,
            "traces" to tracesItems
        )

        // Logs the full request body, including the userId, as JSON.
        LogUtils.log(TAG, "上传参数, bodyMap: ${gson.toJson(body)}")
        
        // 使用HttpUtil单例发起POST请求
        HttpUtil.getInstance().postJson(SharedPrefUtil.getString(API_URL_KEY, API_URL) ?: API_URL, null, body, BaiduEyeResponse::class.java, object : HttpUtil.HttpCallback<BaiduEyeResponse> {
            override fun onSuccess(result: BaiduEyeResponse) {
                // 非0状态表示业务逻辑上的失败，不需要重试
                if (result.status != 0) {
                    LogUtils.error(TAG, "位置数据上传失败但不重试，错误信息: ${gson.toJson(result)}")
                }
                // 无论业务是否成功，都返回成功
                callback(true)
            }

            // Only request failures arrive here, and this is the only path into retries and
            // storage.
            override fun onFailure(errorMsg: String?) {
                // 请求失败时返回失败，交给上层重试
                LogUtils.error(TAG, "位置数据上传失败且需要重试: $errorMsg")
                callback(false)
            }
        })
    }
    
    /**
     * 保存失败的位置数据到SharedPreferences
     */
    private fun saveToSharedPreferences(locations: List<BDLocation>) {
        try {
            // A missing key is treated as an empty JSON array.
            val existingData = SharedPrefUtil.getString("failed_locations", "[]") ?: "[]"
            
            val existingList = gson.fromJson<MutableList<BDLocation>>(
                existingData, 
                object : TypeToken<List<BDLocation>>() {}.type
            ) ?: mutableListOf()
            // 仍保存着的数据（启动时重传失败）不重复保存
            val newData = locations.map { gson.toJson(it) }.toSet()
            // Fixes are matched by their Gson JSON text, so a stored fix that is resubmitted and
            // fails again replaces its old copy and is not duplicated.
            existingList.removeAll { gson.toJson(it) in newData }
            
            // 检查数量限制，防止存储过多
            val maxStorageSize = 1000 // 最大存储1000条数据
            // Example: 998 stored plus 5 new is more than 1000, so the stored list is emptied and
            // only the 5 new fixes remain.
            if (existingList.size + locations.size > maxStorageSize) {
                LogUtils.error(TAG, "失败位置数据过多(超过${maxStorageSize}条)，丢弃旧数据")
                // 清空旧数据，只保留新数据
                existingList.clear()
            }
            
            existingList.addAll(locations)
            
            // Overwrites the whole stored list with the merged result.
            SharedPrefUtil.putString("failed_locations", gson.toJson(existingList))
            LogUtils.log(TAG, "保存失败位置数据成功，当前总数: ${existingList.size}")
        } catch (e: Exception) {
            // Exceptions are only logged; nothing reaches the upload callback.
            LogUtils.error(TAG, "保存失败位置数据时出错: ${e.message}")
        }
    }
    
    /**
     * 上传成功后从SharedPreferences删除这些位置数据（如有保存）
     */
    private fun removeFromSharedPreferences(locations: List<BDLocation>) {
        try {
            val existingData = SharedPrefUtil.getString("failed_locations", "[]") ?: "[]"
            val existingList = gson.fromJson<MutableList<BDLocation>>(
                existingData,
                object : TypeToken<List<BDLocation>>() {}.type
            ) ?: mutableListOf()
            val uploaded = locations.map { gson.toJson(it) }.toSet()
            // Writes back only when something was removed, so fresh batches that were never stored
            // cause no write.
            if (existingList.removeAll { gson.toJson(it) in uploaded }) {
                SharedPrefUtil.putString("failed_locations", gson.toJson(existingList))
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "删除已上传的位置数据时出错: ${e.message}")
        }
    }

    /**
     * 获取失败位置数据的数量
     */
    private fun getFailedLocationsCount(): Int {
        return try {
            val existingData = SharedPrefUtil.getString("failed_locations", "[]") ?: "[]"
            val jsonArray = JSONArray(existingData)
            jsonArray.length()
        } catch (e: Exception) {
            LogUtils.error(TAG, "获取失败位置数据数量失败: ${e.message}")
            0
        }
    }

    /**
     * 分批上传失败的位置数据
     */
    private fun uploadFailedLocationsInBatches() {
        try {
            val existingData = SharedPrefUtil.getString("failed_locations", "[]") ?: "[]"
            
            // Turns the stored JSON back into BDLocation objects, so they follow the same upload
            // path as live fixes.
            val locations = gson.fromJson<List<BDLocation>>(
                existingData,
                object : TypeToken<List<BDLocation>>() {}.type
            ) ?: emptyList()
            
            if (locations.isNotEmpty()) {
                LogUtils.log(TAG, "开始分批上传${locations.size}个失败的位置数据")
                
                // 使用现有的批量上传机制，每批上传成功后才从保存的数据中删除
                uploadLocationsInBatches(locations, 0)
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "读取失败位置数据失败: ${e.message}")
        }
    }
    
    /**
     * 强制上传队列中剩余的位置数据
     */
    fun forceUpload() {
        synchronized(locationQueue) {
            if (locationQueue.isNotEmpty()) {
                // Copies and clears the queue under the lock, then sends the whole copy whatever
                // its size compared with BATCH_SIZE; more than 90 fixes are still chunked.
                val locationsToUpload = locationQueue.toList()
                locationQueue.clear()
                
                // 检查大小并选择合适的上传方法
                if (locationsToUpload.size > MAX_UPLOAD_SIZE) {
                    uploadLocationsInBatches(locationsToUpload, 0)
                } else {
                    uploadLocationsWithRetry(locationsToUpload, 0)
                }
            }
        }
    }
}
