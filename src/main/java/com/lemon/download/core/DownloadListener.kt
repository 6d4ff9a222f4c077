package com.lemon.download.core

/**
 * Failures always arrive as RouteException, carrying the route of the call.
 */
interface DownloadListener {

    fun onError(e: RouteException);

    fun onProgress(current: Long, total: Long);

    /**
     * Called on the main thread once the file is at savePath.
     */
    fun onComplete(elapsed: Long, size: Long) {}

}
