// Stand-in for the platform's NetworkHostAndPort (not available): a plain host and port pair.
package net.corda.core.utilities

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class NetworkHostAndPort(val host: String, val port: Int) {
    override fun toString() = if (':' in host) "[$host]:$port" else "$host:$port"

    companion object {
        /** Parses "host:port" (an IPv6 host in brackets). */
        fun parse(str: String): NetworkHostAndPort {
            val i = str.lastIndexOf(':')
            require(i > 0) { "Expected host:port, got '$str'" }
            return NetworkHostAndPort(str.substring(0, i).removeSurrounding("[", "]"), str.substring(i + 1).toInt())
        }
    }
}
