/*
 * Facade whose parse and route delegate to the RouterImpl singleton; its own single instance sits
 * in Holder and is created on the first read of instance.
 */
package com.draletro.beauty.router

import android.content.Context
import android.net.Uri

/**
 * Api的代理类，外部统一通过此类提供的Api进行操作。
 */
class Router private constructor() {

    fun parse(uri: Uri): PostInfo? = RouterImpl.instance.parseUri(uri)

    fun route(postInfo: PostInfo?,
              callback: RouteCallback?,
              context: Context?,
              requestCode: Int?): Any? =
            RouterImpl.instance.dispatch(postInfo, callback, context, requestCode)


    private object Holder {
        @Suppress("PropertyName")
        val instance = Router()
    }

    companion object {
        val instance: Router
            get() = Holder.instance
    }

}
