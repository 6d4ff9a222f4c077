/*
 * A RouteException that also exposes an integer code to callers.
 */
package com.lemon.download.core

class RouteHttpException(route: RouteInfo, message: String?, val code: Int) : RouteException(route, message)
