package com.draletro.beauty.router

/**
 * Maps a route group (the URI host, or the first path segment) to the intent action that opens
 * the group's page. Groups without an entry fall back to "com.draletro.beauty.open.<group>".
 */
object ActionResolver {
    private const val ACTION_PREFIX = "com.draletro.beauty.open."

    private val actions = mapOf(
            "webjs" to "com.draletro.beauty.open.web.webjs.WebJSActivity",
            "deeplink" to "com.draletro.beauty.open.web.deeplink.DeepLinkWebViewActivity"
    )

    /**
     * @return the action for [group], or null when there is no group
     */
    fun resolveAction(group: String?): String? {
        // Null and "" both give null, so no action is ever the bare prefix alone.
        if (group.isNullOrEmpty()) {
            return null
        }
        // Case-sensitive lookup: "webjs" gets its listed action, and "gallery" falls back to
        // "com.draletro.beauty.open.gallery".
        return actions[group] ?: ACTION_PREFIX + group
    }
}
