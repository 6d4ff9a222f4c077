/*
 * A RouteException carrying only a route and a plain message.
 */
package com.lemon.download.core

class RouteConnectException(route: RouteInfo, message: String?) : RouteException(route, message)
