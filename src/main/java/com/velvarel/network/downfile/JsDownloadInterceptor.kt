/*
 * OkHttp interceptor that lets the request proceed and returns a copy of the response whose body
 * is a JsResponseBody, so reading it reports percentage progress.
 */
package com.velvarel.network.downfile

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 下载拦截，为响应体附加进度监听
 */
class JsDownloadInterceptor(private val downloadListener: JsDownloadListener) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return response.newBuilder()
            .body(JsResponseBody(response.body()!!, downloadListener))
            .build()
    }
}
