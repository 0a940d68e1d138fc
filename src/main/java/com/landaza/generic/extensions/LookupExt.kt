package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import java.net.InetSocketAddress

/**
 * dnsjava can't read the system's DNS servers on Android: ask those of the active network, over TCP.
 * The lookup stays as it is where Android reports none.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return
    val servers = connectivityManager.getLinkProperties(network)?.dnsServers.orEmpty()
    if (servers.isEmpty()) return
    val resolver = ExtendedResolver(servers.map { SimpleResolver(InetSocketAddress(it, 53)) })
    resolver.setTCP(true)
    setResolver(resolver)
}
