/*
 * Answers connectivity questions from the active network of ConnectivityManager, reached through
 * AppHolder.application. AppHolder.initApp must therefore have run before the first call. The
 * single instance is exposed to Java as a static field.
 */
package com.lemon.app.display

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.lemon.app.AppHolder

/**
 * The current network state, read from ConnectivityManager on each call.
 */
class NetworkStatus private constructor() {

    companion object {
        @JvmField
        val instance = NetworkStatus()
    }

    @Suppress("DEPRECATION")
    private fun activeNetwork(): NetworkInfo? {
        val manager = AppHolder.application
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo
    }

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        return activeNetwork()?.isConnected == true
    }

    @Suppress("DEPRECATION")
    fun isWifi(): Boolean {
        val network = activeNetwork()
        // False without an active network, or when the active one is not connected or not of the
        // Wi-Fi type.
        return network != null && network.isConnected && network.type == ConnectivityManager.TYPE_WIFI
    }
}
