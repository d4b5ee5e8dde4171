/*
 * Runs a text GET on OkHttp and suspends until it completes. The callback resumes the coroutine
 * with an HttpResult for any status code, including errors and redirects. It resumes with the
 * IOException when the network fails or the body read fails.
 */
package com.elmeza.core.network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/** 一次 GET 的结果：状态码、文本正文与跳转地址（Location）。 */
data class HttpResult(
    val code: Int,
    val body: String?,
    val location: String? = null,
) {
    val isSuccessful: Boolean get() = code in 200..299
}

/**
 * 文本请求：经 [HttpEngine] 的共享客户端发 GET；协程取消时同时取消请求。网络错误抛 [IOException]。
 */
class Http(private val engine: HttpEngine) {

    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        followRedirects: Boolean = true,
    ): HttpResult {
        // Without redirects a derived client is built; newBuilder shares the base client's pool
        // and threads, and the caller then sees the 3xx code together with its Location.
        val client = if (followRedirects) engine.client
        else engine.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        val call = client.newCall(request)
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        // use closes the response once the body has been read.
                        response.use { HttpResult(it.code, it.body?.string(), it.header("Location")) }
                    } catch (e: IOException) {
                        // Returning here keeps the continuation from being resumed a second time
                        // below.
                        cont.resumeWithException(e); return
                    }
                    cont.resume(result)
                }
            })
        }
    }
}
