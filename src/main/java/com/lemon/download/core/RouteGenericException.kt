/*
 * Tags any other exception with a route; ExceptionMessages.buildMessage combines the message with
 * it.
 */
package com.lemon.download.core

class RouteGenericException(route: RouteInfo, message: String?, private val exception: Exception) :
    RouteException(route, ExceptionMessages.buildMessage(message, exception))
