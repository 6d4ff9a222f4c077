/*
 * Route error wrapping an IOException, with its class name appended to the message.
 */
package com.lemon.download.core

import java.io.IOException

class IoRouteException(
    route: RouteInfo,
    message: String?,
    private val ioException: IOException
) : RouteException(route, ExceptionMessages.buildMessage(message, ioException))
