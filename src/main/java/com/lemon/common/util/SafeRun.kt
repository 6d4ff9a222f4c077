package com.lemon.common.util

import android.util.Log

/**
 * Runs block and swallows any exception it throws; the result is null then.
 */
inline fun <T> safeRun(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        Log.w("safeRun", "ignored exception", e)
        null
    }
}
