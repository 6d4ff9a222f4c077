package com.lemon.download.core

/**
 * Failures always arrive as RouteException, carrying the route of the call.
 */
interface DownloadListener2 {

    fun onError(e: RouteException);

    fun onProgress(elapsed: Long, size: Long);

    /**
     * Optional; writeResponse reports a finished file through onProgress instead.
     */
    fun onComplete(elapsed: Long, size: Long) {}

}
