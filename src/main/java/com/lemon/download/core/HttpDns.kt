/*
 * Resolves host names for okhttp through a DnsManager built from the configured resolver servers,
 * falling back to the system resolver. The manager is built once in init. If building it throws,
 * it stays null and every lookup goes to Dns.SYSTEM.
 */
package com.lemon.download.core

import com.qiniu.android.dns.DnsManager
import com.qiniu.android.dns.NetworkInfo
import com.tencent.mars.xlog.Log
import okhttp3.Dns
import java.net.InetAddress

class HttpDns : Dns {

    // The setting "app.dns.servers" (comma-separated) replaces the public resolvers, e.g. with
    // this machine's own address where no outside network is reached.
    private val dnsServers = System.getProperty("app.dns.servers")?.split(",")?.toTypedArray()
            ?: arrayOf("119.29.29.29", "8.8.8.8", "8.8.4.4")

    private var dnsManager: DnsManager? = null

    init {
        // Servers whose address cannot be turned into a Resolver are dropped, so the list may be
        // shorter than dnsServers.
        val resolvers = dnsServers.mapNotNull { ResolverFactory.createResolver(it) }
        try {
            dnsManager = DnsManager(NetworkInfo.normal, resolvers.toTypedArray())
        } catch (e: Exception) {
            Log.printErrStackTrace("http_dns", e, "failed to create dns manager")
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val ips = dnsManager?.query(hostname)
            if (ips != null && ips.isNotEmpty()) {
                // Each returned string is expanded through getAllByName, and all results are
                // flattened into one list.
                return ips.flatMap { InetAddress.getAllByName(it).asIterable() }
            }
        } catch (e: Exception) {
            Log.printErrStackTrace("http_dns", e, "failed to resolve host:$hostname")
        }
        // Reached when the manager is null, returns no addresses or throws.
        return Dns.SYSTEM.lookup(hostname)
    }
}
