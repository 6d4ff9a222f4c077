package com.lemon.core.util

import android.os.Handler
import android.os.Looper

/**
 * The handler is made on first use and bound to the main looper, so any thread may post.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Posts block to the main thread; it always runs later, even when called from the main thread.
 */
fun launch(block: () -> Unit) {
    // Nothing is returned, so a posted block cannot be cancelled.
    mainHandler.post(block)
}
