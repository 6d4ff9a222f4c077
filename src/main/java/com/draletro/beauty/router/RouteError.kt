package com.draletro.beauty.router

/**
 *@param desc 错误描述
 */
class RouteError(private val desc: String) : BaseRouteException(desc)
