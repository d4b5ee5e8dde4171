/*
 * Times one small ranged GET sent through an optional mirror prefix. It uses a copy of the shared
 * engine client with short timeouts, and returns the elapsed milliseconds or null when the request
 * fails.
 */
package com.elmeza.core.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 镜像连通性测试：经候选前缀对探测地址发一次轻量 GET 并计时。
 * 用短超时，慢镜像很快判为不可达。
 */
class MirrorTester(private val engine: HttpEngine) {

    /** 返回经该镜像的探测耗时(ms)，不可达、超时或请求失败返回 null。 */
    suspend fun measure(prefix: String?): Long? = withContext(Dispatchers.IO) {
        val url = prefix?.trimEnd('/')?.takeIf { it.isNotBlank() }
            ?.let { "$it/$PROBE_URL" } ?: PROBE_URL
        val client = engine.client.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
        val start = System.nanoTime()
        val ok = runCatching {
            client.newCall(
                Request.Builder().url(url).header("Range", "bytes=0-1023")
                    .header("User-Agent", "NextDays").build()
            ).execute().use { it.isSuccessful || it.code == 206 }
        }.getOrDefault(false)
        // A 206 partial response also counts as reachable; 250,000,000 elapsed nanoseconds divided
        // by 1,000,000 yields 250 ms.
        if (ok) (System.nanoTime() - start) / 1_000_000 else null
    }

    private companion object {
        const val PROBE_URL = "https://raw.githubusercontent.com/git/git/master/README.md"
    }
}
