package com.draletro.beauty.router

/**
 * 数据 [PostInfo] 的检测类
 */
internal class PostInfoChecker {
    companion object {

        /**
         * 检测数据[PostInfo]
         *
         * @param postInfo  待检测的数据，为空时抛出[RouteError]
         */
        fun check(postInfo: PostInfo?) {
            // Null is the only case rejected; an empty path or group passes.
            postInfo ?: let { throw RouteError("postInfo is null") }
        }
    }
}
