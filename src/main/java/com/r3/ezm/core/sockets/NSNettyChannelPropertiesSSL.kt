/*
 * Sets up TLS for channels when sslConfig is present. The constructor loads the key and trust
 * stores once and builds a single SSLContext. Each populateChannel call then creates a fresh
 * SSLEngine from that context and adds its SslHandler first, so encryption wraps the framing.
 */
package com.r3.ezm.core.sockets

import io.netty.channel.ChannelPipeline
import io.netty.handler.ssl.SslHandler
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import net.corda.core.crypto.newSecureRandom
import net.corda.core.utilities.contextLogger

class NSNettyChannelPropertiesSSL(config: SocketConfig, channelInit: NSNettyChannelInit): NSNettyChannelProperties(channelInit) {
    companion object {
        val logger = contextLogger()
    }

    private val sslContext: SSLContext = SSLContext.getInstance("TLS")
    private val keyManagerFactory: KeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    private val trustManagerFactory: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    init {
        if (config.verbose)
            logger.info("Create SSL properties for - ${if (this.channelInit.isClient()) "client" else "server"}")

        // sslConfig is non-null here because make builds this class only in that case. A
        // certificate that fails validation makes loadAndVerifyJKS throw, and construction fails
        // with it.
        config.sslConfig!!.let {ssl ->
            loadAndVerifyJKS(ssl.keyStore, ssl.validate).also { keyStore ->
                loadAndVerifyJKS(ssl.trustStore, ssl.validate).also { trustStore ->
                    keyManagerFactory.init(keyStore.internal, ssl.keyStore.keyPassword.toCharArray())
                    trustManagerFactory.init(trustStore.internal)

                    // Only X509ExtendedTrustManager instances are kept, and each is wrapped in
                    // LoggingTrustManagerWrapper.
                    val trustManagers = trustManagerFactory.trustManagers.filterIsInstance<X509ExtendedTrustManager>().map { LoggingTrustManagerWrapper(it) }
                    sslContext.init(keyManagerFactory.keyManagers, trustManagers.toTypedArray(), newSecureRandom())
                }
            }
        }
    }

    private fun sslEngine(): SSLEngine {
        return sslContext.createSSLEngine().apply {
            needClientAuth = true
            enabledProtocols = TLS_VERSIONS.toTypedArray()
            enabledCipherSuites = CIPHER_SUITES.toTypedArray()
            enableSessionCreation = true
            // needClientAuth makes the server side demand a client certificate. Both sides use the
            // same engine setup, with client mode taken from the initializer.
            useClientMode = channelInit.isClient()
        }
    }

    override fun populateChannel(pipeline: ChannelPipeline): ChannelPipeline {
        pipeline.addLast("sslHandler", SslHandler(sslEngine()))
        return pipeline
    }
}
