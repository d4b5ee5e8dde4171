package com.elmeza.core.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 全应用共用的一个 OkHttp 客户端 [client]（连接池、线程池只建一份）。
 */
class HttpEngine(
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
)
