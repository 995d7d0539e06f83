/*
 * Wraps an embedded Jetty server hosting Jersey resources, which start and close start and stop.
 */
package com.r3.corda.networkmanage.doorman

import net.corda.core.utilities.NetworkHostAndPort
import org.eclipse.jetty.server.ServerConnector
import org.glassfish.jersey.jetty.JettyHttpContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import java.io.Closeable
import java.net.URI

/** Serves each service object as a JAX-RS resource; port 0 binds a free port, reported by [hostAndPort] after [start]. */
class NetworkManagementWebServer(private val address: NetworkHostAndPort, vararg services: Any) : Closeable {
    /**
     * Passing false defers startup until start() is called.
     */
    private val server = JettyHttpContainerFactory.createServer(URI("http://${address.host}:${address.port}/"),
            ResourceConfig().registerInstances(*services), false)
    /**
     * Sets the connector's bind host to the configured address host.
     */
    private val connector = (server.connectors.first() as ServerConnector).apply { host = address.host }

    lateinit var hostAndPort: NetworkHostAndPort
        private set

    fun start() {
        server.start()
        // Read only after start, because with port 0 the connector knows the chosen free port only
        // once it is bound.
        hostAndPort = NetworkHostAndPort(address.host, connector.localPort)
    }

    override fun close() {
        server.stop()
    }
}
