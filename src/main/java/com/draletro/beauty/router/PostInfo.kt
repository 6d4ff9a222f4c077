package com.draletro.beauty.router

import android.content.Context
import android.net.Uri
import android.os.Bundle

/**
 * 路由模块的数据载体类
 *@param bundle      路由支持传递[Bundle]数据载体类
 *@param child       子路由功能界面的key
 *@param path        目标组件的URI path
 *@param group       [PostInfo] 所属的组
 *@param uri         目标组件的 URI
 *@param flag        [Boolean] 类型
 *@param routeType   路由类型，默认为[RouteType.ACTIVITY]
 */
class PostInfo(private val path: String,
               val group: String? = null,
               private val uri: Uri? = null,
               val bundle: Bundle? = null,
               val child: String? = null,
               private val flag: Boolean = false,
               val routeType: RouteType? = RouteType.ACTIVITY
) {
    /**
     * Always goes through the shared Router, so the result is null in every path shown.
     */
    fun dispatch(callback: RouteCallback?, context: Context?, requestCode: Int?): Any? {
        return Router.instance.route(this, callback, context, requestCode)
    }
}
