/*
 * Serializes a request object or string map with GsonUtil, posts it with one shared OkHttp client
 * and parses the answer with GsonUtil. Every path goes through post, which switches to the IO
 * dispatcher and logs the request and the answer. It turns exceptions and non-2xx codes into null,
 * so callers only test for null.
 */
package com.prinoren.core.common.util.http

import com.prinoren.core.common.util.MgLog
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON POSTs to the SDK server (and the OAuth token endpoint). The call runs on the IO dispatcher;
 * no answer, an HTTP error or an unreadable body gives null.
 */
class OkHttpUtil private constructor() {
    /**
     * Connect, read and write each give up after 15 seconds with an exception, which post turns
     * into null.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        // The charset makes toRequestBody encode the JSON text as UTF-8.
        private val JSON = "application/json; charset=utf-8".toMediaType()

        @get:JvmName("instance")
        val instance: OkHttpUtil by lazy { OkHttpUtil() }

        @JvmStatic
        fun getInstance(): OkHttpUtil = instance
    }

    /** Posts body as JSON and reads the answer as clazz. */
    suspend fun <T> postJsonData(url: String, body: Any, clazz: Class<T>): T? {
        val text = post(url, GsonUtil.instance.toJson(body)) ?: return null
        // The Class overload returns null for a blank or malformed answer.
        return GsonUtil.instance.fromJson(text, clazz)
    }

    /** Posts the string map as a JSON object and reads the answer as type. */
    suspend fun <T> postPlaintJson(url: String, params: Map<String, String>, type: Type): T? {
        val text = post(url, GsonUtil.instance.toJson(params)) ?: return null
        return try {
            // The Type overload throws on malformed text, hence the catch here.
            GsonUtil.instance.fromJson<T>(text, type)
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun post(url: String, json: String): String? = withContext(Dispatchers.IO) {
        MgLog.d("post $url $json")
        try {
            val request = Request.Builder().url(url).post(json.toRequestBody(JSON)).build()
            // use closes the response whatever the outcome. The body is read before the status
            // check, so error answers are logged too.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string()
                MgLog.d("answer $url ${response.code} $text")
                if (response.isSuccessful) text else null
            }
        } catch (e: Exception) {
            MgLog.e("post $url failed: $e")
            null
        }
    }
}
