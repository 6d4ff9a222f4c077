/*
 * Attaches lazily created state (start time, download listeners, address text and proxy text) to
 * each okhttp Call through delegated extension properties. Progress and failure events fan out to
 * every DownloadInfo in the call's queue, and failures are first wrapped with the call's url,
 * address and proxy.
 */
package com.lemon.download.core

import com.lemon.common.delegate.LazyFactory
import com.lemon.common.util.safeRun
import okhttp3.Call
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue

// Per-call state attached to okhttp Call instances, each with its default value.
private val startTimeHolder = LazyFactory.create<Call, Long> { 0L }

internal var Call.startTime by startTimeHolder

private val downloadInfoHolder = LazyFactory.create<Call, ConcurrentLinkedQueue<DownloadInfo>> { ConcurrentLinkedQueue() }

/**
 * A concurrent queue, so listeners can be added while another thread iterates it in notifyProgress
 * or notifyFailure.
 */
internal val Call.downloadInfoList by downloadInfoHolder

private val addressInfoHolder = LazyFactory.create<Call, String> { "" }

internal var Call.addressInfo by addressInfoHolder

private val proxyInfoHolder = LazyFactory.create<Call, String> { "" }

internal var Call.proxyInfo by proxyInfoHolder

/**
 * Locks on the receiver object itself, so every caller must use the same instance to get mutual
 * exclusion.
 */
fun <T> Any.runSynchronized(block: () -> T): T {
    return synchronized(this, block)
}

fun Call.notifyProgress(current: Long, total: Long) {
    downloadInfoList.forEach {
        // Each listener gets its own safeRun wrapper rather than one around the whole loop.
        safeRun { it.listener.onProgress(current, total) }
    }
}

fun Call.notifyFailure(exception: Exception) {
    val routeInfo = route()
    // A RouteException passes through and keeps its own route, while an IOException("timeout")
    // becomes IoRouteException(route, "timeout", e). A null message becomes "".
    val routeException = when (exception) {
        is RouteException -> {
            exception
        }
        is IOException -> {
            IoRouteException(routeInfo, exception.message ?: "", exception)
        }
        else -> {
            RouteGenericException(routeInfo, exception.message ?: "", exception)
        }
    }

    downloadInfoList.forEach {
        safeRun { it.listener.onError(routeException) }
    }
}

fun Call.url(): String {
    return request().url().toString()
}

fun Call.route(): RouteInfo {
    // addressInfo and proxyInfo are empty strings until something assigns them.
    return RouteInfo(url(), addressInfo, proxyInfo)
}
