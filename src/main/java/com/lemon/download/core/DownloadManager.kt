/*
 * Downloads a URL to one or more file paths through one shared OkHttp client, joining requests for
 * the same URL into a single call. download attaches the caller's DownloadInfo to the call for
 * that URL, and creates and enqueues a call only when none is registered. The client is built
 * lazily with three interceptors: one retries, one records a start time, and one records the route
 * address and proxy. eventListener passes each response to writeResponse, which streams the body
 * to the first caller's path, copies it to the other paths and notifies every listener. Any
 * failure drops the call from the map and is passed to notifyFailure.
 */
package com.lemon.download.core

import android.os.SystemClock
import com.lemon.core.file.copyTo
import com.lemon.core.file.ensureDir
import com.lemon.core.file.openOutput
import com.lemon.core.task.Cancelable
import com.lemon.app.display.NetworkStatus
import com.lemon.core.util.OkHttpHelper
import com.lemon.core.util.StoragePaths
import com.lemon.core.util.launch
import com.tencent.mars.xlog.Log
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.internal.connection.StreamAllocation
import okhttp3.internal.http.RealInterceptorChain
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Proxy
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class DownloadManager(
    val cacheDir: String,
    private val onlyWifi: Boolean = false,
    private val executorService: ExecutorService? = null
) {
    /**
     * Both timeouts are in milliseconds and are read only when the client is first built, so later
     * changes do not reach that client; OkHttp treats 0 as no timeout.
     */
    var connectTimeout: Long = 0
    var readTimeout: Long = 0
    /**
     * Used as the maximum size of the response cache, 100 * 1024 * 1024 = 104857600 bytes.
     */
    val maxFileSize: Long = 100L * 1024 * 1024 // 默认最大100MB
    /**
     * The retry interceptor reads this on every request, so changes apply to later requests; a
     * value of 1 or less still allows one attempt.
     */
    var maxRetries: Int = 5
    var userAgent: String =
        "Mozilla/4.0 (compatible; MSIE 6.0; ) Opera/UCWEB7.0.2.37/28/999@lemon"

    private val tag = "DownloadManager"
    private val bufferSize = 8192 //默认的缓冲区大小8k

    /**
     * Receives the enqueued call's outcome. Both failure paths drop the call from clientDelegates
     * before notifyFailure, so a later download of the same url starts a fresh call.
     */
    val eventListener: Callback = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            try {
                writeResponse(call, response)
            } catch (e: Exception) {
                removeActiveCall(call)
                call.notifyFailure(e)
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            removeActiveCall(call)
            // The IOException is wrapped with the call's route, so listeners always receive a
            // RouteException.
            call.notifyFailure(
                IoRouteException(call.route(), e.message ?: "", e)
            )
        }
    }

    /**
     * The client is built on first access from download, so the executor, cache directory and
     * timeouts are taken at that moment. Application interceptors run in the order they are added:
     * first retry, then start time; the network interceptor runs for each network request.
     */
    private val client: OkHttpClient by lazy {
        OkHttpHelper.buildClient {
            executorService?.let {
                dispatcher(Dispatcher(it))
            }
            val cacheFile: File = cacheDir.ensureDir()
            cache(Cache(cacheFile, maxFileSize))
            retryOnConnectionFailure(true)
            connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            // Repeats until a successful response arrives or maxRetries attempts have been made.
            // With maxRetries 5, retry counts up to 5, and the fifth failed attempt ends the loop.
            // Each unsuccessful response is closed before the next attempt. Each attempt that goes
            // through chain.proceed also passes the start-time interceptor, so elapsed counts from
            // the last such attempt.
            addInterceptor { chain: Interceptor.Chain ->
                var retryResponse: Response? = null
                var exception: IOException? = null
                var retry = 0
                do {
                    try {
                        // Cleared on each attempt, so below only an exception from the final
                        // attempt counts.
                        exception = null
                        retryResponse?.close()
                        retryResponse = null
                        retryResponse = proceed(chain)
                    } catch (e: IOException) {
                        exception = e
                        Log.e(
                            tag,
                            "try to request ${chain.call().url()}:${e.message ?: ""}"
                        )
                    }

                } while ((retryResponse == null || !retryResponse.isSuccessful) && ++retry < maxRetries)
                //only success no need try next
                if (retryResponse == null || !retryResponse.isSuccessful) {
                    // Once every attempt has failed, the last IOException is thrown if there was
                    // one. Otherwise an offline device gives RouteConnectException, and a
                    // wifi-only manager off wifi gives RouteProtocolException.
                    val routeInfo = chain.call().route()
                    if (exception != null) throw IoRouteException(
                        routeInfo,
                        exception.message ?: "",
                        exception
                    ) else if (!NetworkStatus.instance.isConnected()) throw RouteConnectException(
                        routeInfo,
                        "no network"
                    ) else if (!NetworkStatus.instance.isWifi() && onlyWifi) throw RouteProtocolException(
                        routeInfo,
                        "no network"
                    )
                }
                // When none of those cases applies, the unsuccessful response is returned, and
                // writeResponse rejects it by its status code.
                retryResponse
            }
            // Records the start time used for elapsed; only calls still registered in
            // clientDelegates are timed.
            addInterceptor { chain ->
                clientDelegates[chain.request().url().toString()]?.let {
                    it.startTime = SystemClock.elapsedRealtime()
                }
                chain.proceed(chain.request())
            }
            // Copies the route's socket address and proxy onto the call as strings, empty when
            // unknown. Only a RealInterceptorChain exposes the stream allocation that holds the
            // route.
            addNetworkInterceptor(Interceptor { chain ->
                if (chain is RealInterceptorChain) {
                    val streamAllocation: StreamAllocation? = chain.streamAllocation()
                    val route: Route? = streamAllocation?.route()
                    val socketAddress: InetSocketAddress? = route?.socketAddress()
                    val proxy: Proxy? = route?.proxy()

                    val addressInfo = socketAddress?.toString() ?: ""
                    chain.call().addressInfo = addressInfo

                    val proxyInfo = proxy?.toString() ?: ""
                    chain.call().proxyInfo = proxyInfo
                }
                chain.proceed(chain.request())
            })
            // networkMonitor is declared below, but it is set during construction, before this
            // lazy block can first run.
            dns(networkMonitor)
        }
    }

    private val networkMonitor = HttpDns()

    /**
     * Maps a request url string to its running call. Entries are added by download and removed on
     * cancel, failure or completion, and each change happens inside runSynchronized.
     */
    private val clientDelegates = LinkedHashMap<String, Call>()

    /**
     * With a usable network the request continues down the chain; otherwise it is handed to
     * OkHttpHelper.proceed.
     */
    private fun proceed(chain: Interceptor.Chain): Response {
        return if (isNetworkAvailable()) {
            chain.proceed(chain.request())
        } else {
            OkHttpHelper.proceed(chain)
        }
    }

    private val userAgentHeader = "User-Agent";
    private val connectionHeader = "Connection";
    /**
     * True when connected and, for a wifi-only manager, also on wifi.
     */
    private fun isNetworkAvailable(): Boolean {
        return NetworkStatus.instance.isConnected()
                && (!onlyWifi || NetworkStatus.instance.isWifi())
    }

    /**
     * Returns a Cancelable that withdraws only this caller; the shared call is canceled only when
     * no caller is left on it.
     */
    fun download(
        url: String, savePath: String, noCache: Boolean,
        listener: DownloadListener
    ): Cancelable {
        val downloadInfo = DownloadInfo(url, savePath, listener)
        val request: Request =
            OkHttpHelper.buildRequest {
                url(url)
                get()
                // Removing each header before adding it leaves exactly one User-Agent and one
                // Connection header, and the Connection value asks the server to close the
                // connection after the reply.
                removeHeader(userAgentHeader)
                addHeader(userAgentHeader, userAgent)
                removeHeader(connectionHeader)
                addHeader(connectionHeader, "close")
                // noCache makes the cache revalidate with the server instead of serving a stored
                // copy. It affects only the request that creates the call, because later callers
                // for the same url join the existing call.
                if (noCache) cacheControl(CacheControl.Builder().noCache().build())
            }
        // Calls are keyed by the normalised url under the lock, so a second download of the same
        // url joins the running call instead of opening a new one.
        val call: Call = runSynchronized {
            val activeCall: Call = clientDelegates[request.url().toString()] ?: client.newCall(request).also {
                clientDelegates[request.url().toString()] = it
                it.enqueue(eventListener)
            }
            activeCall.downloadInfoList.add(downloadInfo)
            activeCall
        }
        return Cancelable.create {
            val infoList = call.downloadInfoList
            var hasCancel = false
            // The list and the map change under the lock, but cancel runs only after the lock is
            // released.
            runSynchronized {
                infoList.remove(downloadInfo)
                if (infoList.isEmpty()) {
                    hasCancel = true
                    clientDelegates.remove(request.url().toString())
                }
            }
            // Canceling ends the read loop in writeResponse at its next check.
            if (hasCancel) call.cancel()
        }

    }

    private fun removeActiveCall(call: Call) {
        runSynchronized { clientDelegates.remove(call.url()) }
    }

    @Throws(IOException::class)
    private fun writeResponse(call: Call, response: Response) {
        val routeInfo = call.route()
        val httpCode = response.code()
        // A non-2xx reply, for example 404, closes the body and throws HttpStatusException
        // carrying code 404.
        if (!response.isSuccessful) {
            response.body()?.close()
            throw HttpStatusException(
                routeInfo, "not correct http status code：$httpCode!",
                httpCode
            )
        }

        val responseBody = response.body()
            ?: throw RouteHttpException(routeInfo, "no http body!", httpCode)
        // This is -1 when the server sent no length, and it is passed on unchanged as the total
        // for progress and stream-end errors.
        val contentLength = responseBody.contentLength()

        val inputStream = responseBody.byteStream().buffered(bufferSize)
        val downloadInfoList = call.downloadInfoList
        val firstTask = downloadInfoList.firstOrNull()
        // The body is written only once, to the first caller's path, or to
        // StoragePaths.defaultFile() when no caller is left; other callers get copies below.
        var saveFilePath: String = firstTask?.savePath ?: StoragePaths.defaultFile().absolutePath
        val outputStream = openOutput(saveFilePath, bufferSize)
        var receivedSize: Long = 0

        inputStream.use {
            outputStream.use { fos ->
                val buffer = ByteArray(bufferSize)
                // If the first read fails with "unexpected end of stream", nothing has arrived
                // yet, so the error reports 0 bytes received.
                var bytesRead = try {
                    inputStream.read(buffer)
                } catch (e: ProtocolException) {
                    if (e.message == "unexpected end of stream") {
                        throw RouteStreamEndException(
                            routeInfo,
                            0, contentLength
                        )
                    }
                    0
                }

                // The loop stops at end of stream (-1) or once the call is canceled. Progress is
                // reported after each read, including the final -1 read, with the bytes written
                // before that read.
                while (bytesRead >= 0 && !call.isCanceled()) {
                    fos.write(buffer, 0, bytesRead)
                    receivedSize += bytesRead
                    bytesRead = try {
                        inputStream.read(buffer)
                    } catch (e: ProtocolException) {
                        if (e.message == "unexpected end of stream") {
                            // For example, a stream cut after 4096 of 10000 bytes reports 4096
                            // received and a total of 10000.
                            throw RouteStreamEndException(
                                routeInfo,
                                receivedSize, contentLength
                            )
                        }
                        // other protocol errors read again, as for the first read
                        0
                    }
                    call.notifyProgress(receivedSize, contentLength)
                }
            }
        }
        // Measured from the start time set by the timing interceptor.
        val elapsed =
            SystemClock.elapsedRealtime() - call.startTime
        // The call is removed before copying, so a new download of this url now starts a fresh
        // call instead of joining one that is finishing.
        removeActiveCall(call)
        downloadInfoList.forEach {
            val savePath = it.savePath
            val listener = it.listener
            // A caller whose path equals the written file needs no copy. A failed copy is reported
            // only to that caller, as RouteCauseException, while the other callers still complete.
            val errCopy: RouteException? =
                if (savePath == saveFilePath) null else try {
                    saveFilePath.copyTo(savePath)
                    null
                } catch (e: Exception) {
                    RouteCauseException(
                        routeInfo,
                        "failed to copy '$saveFilePath' to '$savePath':${e.message ?: ""}", e
                    )
                }
            // Each listener gets either onError or onComplete, with the elapsed time and the bytes
            // received, dispatched through launch.
            launch {
                if (errCopy != null) {
                    listener.onError(errCopy)
                } else {
                    listener.onComplete(elapsed, receivedSize)
                }
            }
        }
    }

}
