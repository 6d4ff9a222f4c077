/*
 * Told by dispatch whether a PostInfo passed the null check.
 */
package com.draletro.beauty.router

/**
 * Route 流程的回调
 */
interface RouteCallback {
    fun onRouted(postInfo: PostInfo)
    fun onUnmatched(postInfo: PostInfo?)
}
