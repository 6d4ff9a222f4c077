/*
 * Runs blocks on the main thread through one Handler bound to the main looper.
 */
package com.lemon.app.display

import android.os.Handler
import android.os.Looper

private val UIHandler by lazyOf(Handler(Looper.getMainLooper()))

val isMainThread get() = Looper.getMainLooper() == Looper.myLooper()

fun runOnUiThread(delayMillis: Long = 0, block: () -> Unit) {
    // A positive delay always posts the block; otherwise it runs inline on the main thread and is
    // posted from any other thread.
    if (delayMillis > 0) {
        UIHandler.postDelayed({
            block.invoke()
        }, delayMillis)
    } else {
        if (isMainThread) {
            block.invoke()
        } else {
            UIHandler.post {
                block.invoke()
            }
        }
    }
}
