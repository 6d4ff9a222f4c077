/*
 * Route error for a non-2xx reply that keeps the HTTP status code.
 */
package com.lemon.download.core

class HttpStatusException(
    route: RouteInfo,
    message: String?,
    val code: Int
) : RouteException(route, message)
