/*
 * Route error wrapping any exception, with its class name appended to the message.
 */
package com.lemon.download.core

class RouteCauseException(
    route: RouteInfo,
    message: String?,
    private val exception: Exception
) : RouteException(route, ExceptionMessages.buildMessage(message, exception))
