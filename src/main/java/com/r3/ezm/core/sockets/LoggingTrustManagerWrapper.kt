/*
 * Wraps a JSSE trust manager so that all six client and server check overloads pass through one
 * helper, which logs the outcome. Accepted chains are logged at debug level. Rejected chains are
 * logged at error level with the exception message, and the same exception is then rethrown. The
 * accepted issuers come straight from the wrapped manager, so the wrapper does not change which
 * certificates are trusted.
 */
package com.r3.ezm.core.sockets

import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import net.corda.core.utilities.contextLogger

/**
 * Delegates every check to [wrapped] and logs the peer chains it rejects.
 */
class LoggingTrustManagerWrapper(private val wrapped: X509ExtendedTrustManager) : X509ExtendedTrustManager() {
    companion object {
        val logger = contextLogger()
    }

    /**
     * Runs the wrapped check first. Only CertificateException is caught, so other exceptions pass
     * through without being logged. The chain is logged as its subject names, or as null when the
     * caller passed a null chain.
     */
    private fun check(side: String, chain: Array<out X509Certificate>?, action: () -> Unit) {
        try {
            action()
            // The debug guard skips building the subject list when debug logging is off.
            if (logger.isDebugEnabled) logger.debug("Trusted $side chain: ${chain?.map { it.subjectX500Principal }}")
        } catch (e: CertificateException) {
            logger.error("Rejected $side chain: ${chain?.map { it.subjectX500Principal }}, cause='${e.message}'")
            // Rethrowing keeps the handshake failing; swallowing the exception here would let the
            // peer's chain be accepted.
            throw e
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
            check("client", chain) { wrapped.checkClientTrusted(chain, authType, socket) }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
            check("client", chain) { wrapped.checkClientTrusted(chain, authType, engine) }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            check("client", chain) { wrapped.checkClientTrusted(chain, authType) }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
            check("server", chain) { wrapped.checkServerTrusted(chain, authType, socket) }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
            check("server", chain) { wrapped.checkServerTrusted(chain, authType, engine) }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            check("server", chain) { wrapped.checkServerTrusted(chain, authType) }

    override fun getAcceptedIssuers(): Array<X509Certificate> = wrapped.acceptedIssuers
}
