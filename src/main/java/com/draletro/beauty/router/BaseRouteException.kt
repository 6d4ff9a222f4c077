package com.draletro.beauty.router

/**
 *Route 异常的基类，继承自 RuntimeException
 */
sealed class BaseRouteException(val reason: String) : RuntimeException(reason)
