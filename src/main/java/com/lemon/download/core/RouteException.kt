package com.lemon.download.core

import java.io.IOException

/**
 * Base of every error handed to DownloadListener, so each failure carries its route.
 */
sealed class RouteException(
    val route: RouteInfo,
    private val errorMessage: String?
) : IOException(errorMessage)
