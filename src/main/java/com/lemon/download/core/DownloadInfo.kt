/*
 * Pairs one download's target path and listener, as joined onto a shared call.
 */
package com.lemon.download.core

internal data class DownloadInfo(
    private val url: String,
    val savePath: String,
    val listener: DownloadListener
)
