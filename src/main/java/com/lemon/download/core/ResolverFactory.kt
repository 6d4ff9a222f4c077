/*
 * Builds a DNS Resolver for one server address. Failures come back as null, so callers filter them
 * out.
 */
package com.lemon.download.core

import com.lemon.common.util.safeRun
import com.qiniu.android.dns.local.Resolver
import java.net.InetAddress

object ResolverFactory {

    fun createResolver(server: String): Resolver? {
        return cacheResolver(server)
    }

    // Returns null when the server address cannot be resolved.
    private fun cacheResolver(host: String): Resolver? {
        var resolver: Resolver? = null
        // The captured var stays null if getByName fails inside safeRun.
        safeRun { resolver = Resolver(InetAddress.getByName(host)) }
        return resolver
    }
}
