/*
 * Holds a request's url, address text and proxy text; toString labels each one and joins them with
 * semicolons.
 */
package com.lemon.download.core

data class RouteInfo(val url: String, val routeInfo: String, val proxyInfo: String) {

    override fun toString(): String {
        return "url:$url;route info:$routeInfo;proxy info:$proxyInfo"
    }
}
