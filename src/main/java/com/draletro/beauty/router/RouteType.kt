package com.draletro.beauty.router

/**
 *@param id 路由类型Id
 *@param className 跳转的目标类名
 *@see com.draletro.beauty.router.PostInfo
 */
enum class RouteType(id: Int, className: String) {
    /**
     * [android.app.Activity]
     */
    ACTIVITY(0, "android.app.Activity"),

    /**
     * [android.app.Fragment]
     */
    FRAGMENT(1, "android.app.Fragment"),

    /**
     * 未知类型
     */
    UNKNOWN(-1, "Unknown route type");
}
