/*
 * Wraps one shared OkHttp client to send GET, form, JSON and multipart requests asynchronously and
 * hand the outcome to an HttpCallback. Each public request method builds its URL and body, passes
 * the request builder through addHeaders, and then calls executeRequest to enqueue the call.
 * executeRequest turns a 2xx body into either the raw String or a Gson-parsed object of the
 * requested class. Other statuses and I/O or JSON errors go to onFailure as a message. Callbacks
 * run on OkHttp's background threads, so UI work in them must be posted back to the main thread.
 */
package com.example.live_step.utils

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 类型安全的HTTP工具类（使用Gson解析）
 * 支持GET、POST表单、POST JSON、POST Multipart，可自动转换为指定类对象或原始字符串
 */
class HttpUtil private constructor() {

    // OkHttp 客户端配置
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BODY level logs request and response lines, headers and full bodies for every call made
        // through this client.
        level = HttpLoggingInterceptor.Level.BODY
    }

    /**
     * A call ends in onFailure if connecting takes longer than 15 s or if any single read or write
     * waits longer than 20 s.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .build()

    // Gson 实例
    private val gson = Gson()

    // 公共请求头
    private val commonHeaders = HashMap<String, String>()

    // 单例实现
    companion object {
        // Volatile lets the unsynchronized first null check in getInstance see a fully built
        // instance that another thread published.
        @Volatile
        private var instance: HttpUtil? = null

        fun getInstance(): HttpUtil {
            // Double-checked locking: the lock is taken only while no instance exists, and the
            // second check inside it keeps two racing threads from creating two clients.
            return instance ?: synchronized(HttpUtil::class.java) {
                instance ?: HttpUtil().also { instance = it }
            }
        }
    }

    // 设置公共请求头
    fun addCommonHeader(key: String, value: String) {
        // Headers set here are sent on every later request from any of the request methods, until
        // they are removed or cleared.
        commonHeaders[key] = value
    }

    // 移除公共请求头
    fun removeCommonHeader(key: String) {
        commonHeaders.remove(key)
    }

    // 清除公共请求头
    fun clearCommonHeaders() {
        commonHeaders.clear()
    }

    /**
     * GET 请求
     * @param url 请求链接
     * @param headers 请求头
     * @param params 查询参数
     * @param clazz 响应数据类型（如 String::class.java 或 ResponseData::class.java）
     */
    fun <T> get(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, String>?,
        clazz: Class<T>,
        callback: HttpCallback<T>?
    ) {
        // The url must parse as an http or https URL; otherwise toHttpUrlOrNull returns null and
        // the !! throws before any request is sent. For example, params {page: 2} on .../list
        // gives .../list?page=2.
        val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()

        // 添加查询参数
        params?.forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value)
        }

        // The builder is left open so addHeaders can append common headers first and then the
        // per-call ones. Both use addHeader, so a name present in both maps is sent twice instead
        // of being replaced.
        val request = Request.Builder()
            .url(urlBuilder.build().toString())
            .get()
        // 添加请求头
        addHeaders(request, headers)

        executeRequest(request.build(), clazz, callback)
    }

    /**
     * POST 表单请求
     * @param url 请求链接
     * @param headers 请求头
     * @param params 表单参数
     * @param clazz 响应数据类型（如 String::class.java 或 ResponseData::class.java）
     */
    fun <T> postForm(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, Any>,
        clazz: Class<T>,
        callback: HttpCallback<T>?
    ) {
        val formBuilder = FormBody.Builder()
        // Lists go as one JSON-encoded field, so listOf("a","b") becomes the value ["a","b"];
        // every other value uses toString, so 3 becomes "3".
        params.forEach { (key, value) ->
            if (value is List<*>) {
                formBuilder.add(key, gson.toJson(value)) // List转为JSON字符串后放到表单参数中
            }else{
                formBuilder.add(key, value.toString())
            }
        }

        val requestBody = formBuilder.build()
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
        // 添加请求头
        addHeaders(request, headers)

        executeRequest(request.build(), clazz, callback)
    }

    /**
     * POST json请求
     * @param url 请求链接
     * @param headers 请求头
     * @param jsonBody 请求体对象，将被转换为JSON字符串
     * @param clazz 响应数据类型（如 String::class.java 或 ResponseData::class.java）
     */
    fun <T> postJson(
        url: String,
        headers: Map<String, String>?,
        jsonBody: Any?,
        clazz: Class<T>,
        callback: HttpCallback<T>?
    ) {
        // 将请求体转换为JSON字符串
        val jsonString = gson.toJson(jsonBody)
        // Gson serializes a null jsonBody as the text null, so the request still carries a JSON
        // body.
        val requestBody = jsonString.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
        // 添加请求头
        addHeaders(request, headers)

        executeRequest(request.build(), clazz, callback)
    }

    /**
     * POST Multipart 请求（文件+表单）
     * @param url 请求链接
     * @param headers 请求头
     * @param params 表单参数（文件以ByteArray形式传递）
     * @param clazz 响应数据类型（如 String::class.java 或 ResponseData::class.java）
     */
    fun <T> postMultipart(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, Any>?,  // 值可为List、ByteArray或其他类型
        clazz: Class<T>,
        callback: HttpCallback<T>?
    ) {
        // FORM sets the multipart/form-data content type.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        // 添加参数（支持文件和字符串）
        params?.forEach { (key, value) ->
            // 处理List类型
            if (value is List<*>) {
                // Each list element becomes its own part under the same key, so ids=listOf(1, 2)
                // yields two ids parts valued 1 and 2. A null element is sent as the text null,
                // and an empty list adds no part.
                value.forEach { item ->
                    // 将List中的每个元素作为独立字段添加（或根据需求调整为其他格式）
                    multipartBuilder.addFormDataPart(
                        key, // 每个元素使用相同的key，表示它们属于同一个列表
                        item.toString() // 转换为字符串
                    )
                }
            }
            // 处理文件类型（假设byte数组是文件）
            else if (value is ByteArray) {
                // A byte array becomes a file part named by the key, with filename file and type
                // application/octet-stream, and covers the whole array.
                multipartBuilder.addFormDataPart(
                    key,
                    "file",
                    value.toRequestBody("application/octet-stream".toMediaType(), 0, value.size)
                )
            }
            // 处理其他类型
            else {
                multipartBuilder.addFormDataPart(key, value.toString())
            }
        }

        // MultipartBody.Builder.build throws if no part was added, so a null or empty params map,
        // or one holding only empty lists, fails here and not in the callback.
        val requestBody = multipartBuilder.build()
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
        // 添加请求头
        addHeaders(request, headers)

        executeRequest(request.build(), clazz, callback)
    }

    // 添加请求头
    private fun addHeaders(requestBuilder: Request.Builder, headers: Map<String, String>?) {
        // 添加公共请求头
        commonHeaders.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }

        // 添加自定义请求头
        headers?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
    }

    // 执行请求并处理响应
    private fun <T> executeRequest(
        request: Request,
        clazz: Class<T>,
        callback: HttpCallback<T>?
    ) {
        // enqueue returns at once; later either onFailure or onResponse runs on an OkHttp worker
        // thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network failures, timeouts and cancellations arrive here and pass on only the
                // exception message, which may be null.
                callback?.onFailure(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // With a null callback the body is never read, but the response is still closed
                // below.
                callback?.let {
                    if (response.isSuccessful) {
                        try {
                            // string() reads the whole body into memory and can throw IOException,
                            // which the catch below reports.
                            val responseBody = response.body!!.string()

                            // Asking for String skips Gson, so plain-text or non-JSON responses
                            // come back unchanged.
                            if (clazz == String::class.java) {
                                // 直接返回字符串
                                @Suppress("UNCHECKED_CAST")
                                it.onSuccess(responseBody as T)
                            } else {
                                // 使用Gson解析为指定类型
                                val result = gson.fromJson(responseBody, clazz)
                                it.onSuccess(result)
                            }
                        } catch (e: JsonSyntaxException) {
                            // Parse and read errors reach the caller as prefixed messages rather
                            // than escaping on the callback thread.
                            it.onFailure("JSON解析错误: ${e.message}")
                        } catch (e: IOException) {
                            it.onFailure("IO错误: ${e.message}")
                        }
                    } else {
                        // Any non-2xx status, such as 404, is reported with only its code, and the
                        // body is not read.
                        it.onFailure("请求失败，状态码: ${response.code}")
                    }
                }
                // 关闭响应，归还连接
                response.close()
            }
        })
    }

    // 类型安全的回调接口
    interface HttpCallback<T> {
        /**
         * Receives the String or the parsed object on the OkHttp thread.
         */
        fun onSuccess(result: T)
        fun onFailure(errorMsg: String?)
    }
}
