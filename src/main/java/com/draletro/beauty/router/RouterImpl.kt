/*
 * Builds PostInfo from a path or Uri and launches it as an implicit Activity intent. parseUri
 * copies query parameters into a Bundle and takes the group from the host, then createPostInfo
 * fills the group and child from path segments. dispatch null-checks through PostInfoChecker and
 * notifies the callback; for the ACTIVITY type it then calls startActivity, which takes its action
 * from ActionResolver. dispatch returns null on every path.
 */
package com.draletro.beauty.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.lemon.faceu.common.core.AppContext
import com.lemon.faceu.sdk.utils.Logger

/**
 * Api的执行类，完成Api的具体实现
 */
internal class RouterImpl private constructor() {
    private val tag = "URouter"

    /**
     * 创建[PostInfo]数据类
     * 创建Activity路由
     *@param path      page    路径
     *@param group     这里的group没有使用URI规范内的group的概念
     *                 我们使用[group]作为标识符区分不同的page
     *@param bundle    可以发送一个[Bundle]作为参数
     *@return [PostInfo]
     */
    fun createPostInfo(path: String, group: String?, bundle: Bundle?): PostInfo? {
        var postInfo: PostInfo? = null
        if (TextUtils.isEmpty(path)) {
            Logger.i(tag, "path is empty")
        } else {
            // A blank group falls back to the first path segment, and child is the text after the
            // last '/': "beauty/edit/filter" gives group "beauty" and child "filter".
            postInfo = PostInfo(path, group
                    .takeUnless { TextUtils.isEmpty(group) }
                    ?: extractGroup(path), bundle = bundle, child = extractChild(path),
                    routeType = RouteType.ACTIVITY)
        }
        return postInfo
    }

    /**
     * 如果需要通过URI的形式进行跳转，则需要使用这个API进行跳转。
     * @param uri  目标组件uri地址。
     * @return [PostInfo]
     */
    fun parseUri(uri: Uri): PostInfo? {
        var postInfo: PostInfo? = null
        var bundle: Bundle? = null

        if (TextUtils.isEmpty(uri.path)) {
            Logger.i(tag, "uri.path is empty")
        } else {
            val queryParameterNames = uri.queryParameterNames
            queryParameterNames?.apply {
                bundle = Bundle().apply {
                    for (key in queryParameterNames) {
                        // For a repeated key, getQueryParameter yields only its first value.
                        with(this@RouterImpl.tag) { putString(key, uri.getQueryParameter(key)) }
                    }
                }
            }
            postInfo = createPostInfo(uri.path!!, uri.host?.let { extractGroup(it) }, bundle)
        }
        return postInfo
    }

    /**
     * 此方法可实现跳转至Activity组件的调度，
     * 并支持传入 Bundle。
     */
    fun dispatch(postInfo: PostInfo?,
                 callback: RouteCallback?,
                 context: Context?,
                 requestCode: Int?): Any? {

        try {
            PostInfoChecker.check(postInfo)
        } catch (ex: BaseRouteException) {
            // A null PostInfo reports onUnmatched(null) and returns before onRouted.
            Logger.i(tag, "There is no Router matched!!!${ex.reason}")
            callback?.onUnmatched(postInfo)
            return null
        }
        // onRouted fires before any launch, including when the route type then proves null or not
        // ACTIVITY.
        callback?.onRouted(postInfo!!)

        val curContext = context ?: AppContext.getInstance().context

        with(postInfo!!.routeType) {
            // A null route type returns without launching, and FRAGMENT and UNKNOWN fall into the
            // empty branch.
            if (this == null) return null

            when (this) {
                RouteType.ACTIVITY -> startActivity(curContext,
                        postInfo, requestCode, callback)
                else -> {
                }
            }
        }

        return null
    }

    /**
     *  启动 activity
     */
    private fun startActivity(context: Context,
                              postInfo: PostInfo,
                              requestCode: Int?,
                              callback: RouteCallback?) {
        val bundle: Bundle?
        val resolveAction = ActionResolver.resolveAction(
                postInfo.group
        )
        Logger.i(tag, "intent add action $resolveAction")
        // The intent names only an action, so the system picks the target through intent filters.
        val intent = Intent(resolveAction)
        bundle = postInfo.bundle
        bundle?.let {
            Logger.i(tag, "intent add extras bundle")
            intent.putExtras(postInfo.bundle)
        }
        postInfo.child?.let {
            Logger.i(tag, "intent add extra child,value is ${postInfo.child}")
            // The child travels as the "key_route_child" string extra alongside the bundle's
            // extras.
            intent.putExtra("key_route_child", postInfo.child)
        }
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // A result is requested only from an Activity given a requestCode; otherwise requestCode
        // is ignored, and a non-Activity context has already been given FLAG_ACTIVITY_NEW_TASK.
        if (context is Activity && requestCode != null) {
            context.startActivityForResult(intent, requestCode)
        } else {
            ContextCompat.startActivity(context, intent, null)
        }
    }

    /**
     * 提取出这个URI的group部分
     */
    private fun extractGroup(path: String): String? {
        val splits = path.split("/")
        // splits[0] is empty when the path starts with '/', which gives null; a path without '/'
        // is its own group.
        val defGroup = splits[0]
        if (TextUtils.isEmpty(defGroup)) {
            Logger.i(tag, "extract the default group failed!!!!!!")
            return null
        }
        Logger.i(tag, "extract the group $defGroup")
        return defGroup
    }

    /**
     * 提取出这个URI的child部分，即路由模块最后一个'/'后面的内容
     */
    private fun extractChild(path: String): String? {
        // Without a '/', lastIndexOf gives -1, so +1 yields 0 and the whole path; a trailing '/'
        // leaves an empty child, which is returned as null.
        val lastIndexOf = path.lastIndexOf("/") + 1
        val defChild = path.substring(lastIndexOf)
        if (TextUtils.isEmpty(defChild)) {
            Logger.i(tag, "extract the default child failed! There's nothing behind last '/'!")
            return null
        }
        Logger.i(tag, "extract the child $defChild")
        return defChild
    }

    private object Holder {
        val instance = RouterImpl()
    }

    companion object {
        val instance: RouterImpl
            get() = Holder.instance
    }
}
