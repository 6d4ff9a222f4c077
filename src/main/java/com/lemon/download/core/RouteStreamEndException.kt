/*
 * Received 512 of an expected 1024 gives the message "unexpected end of stream(512,1024)".
 */
package com.lemon.download.core

class RouteStreamEndException(route: RouteInfo, private val received: Long, private val expected: Long) :
    RouteException(route, "unexpected end of stream($received,$expected)")
