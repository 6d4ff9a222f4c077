package com.lemon.core.util

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkHttpHelper {

    /**
     * Each call starts from a fresh builder, so the clients share no settings.
     */
    fun buildClient(block: OkHttpClient.Builder.() -> Unit): OkHttpClient {
        return OkHttpClient.Builder().apply(block).build()
    }

    fun buildRequest(block: Request.Builder.() -> Unit): Request {
        return Request.Builder().apply(block).build()
    }

    /**
     * The offline path: the request is answered from the cache only (504 when it is not cached).
     */
    fun proceed(chain: Interceptor.Chain): Response {
        // FORCE_CACHE also serves stale entries, however old they are.
        val request = chain.request().newBuilder()
            .cacheControl(CacheControl.FORCE_CACHE)
            .build()
        return chain.proceed(request)
    }
}
