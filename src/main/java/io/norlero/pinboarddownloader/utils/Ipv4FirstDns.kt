/*
 * Wraps a DNS resolver, the system one by default, and puts IPv4 addresses ahead of the others,
 * with each group keeping its order.
 */
package io.norlero.pinboarddownloader.utils

import okhttp3.Dns
import java.net.Inet4Address
import java.net.InetAddress

class Ipv4FirstDns(
    private val delegate: Dns = Dns.SYSTEM
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val all = delegate.lookup(hostname)
        // A single address, or a list with no IPv4 entries, comes back unchanged.
        return if (all.size > 1) {
            all.filterIsInstance<Inet4Address>().takeIf { it.isNotEmpty() }?.let { ipv4 ->
                ipv4 + all.filterNot { it is Inet4Address }
            } ?: all
        } else {
            all
        }
    }
}
