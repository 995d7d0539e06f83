package com.r3.corda.networkmanage.doorman.webservice

import com.r3.corda.networkmanage.api.workflow.CrrWorkflow
import com.r3.corda.networkmanage.common.DOORMAN_CRL_ISSUER
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationListStorage
import net.corda.core.serialization.deserialize
import net.corda.core.utilities.contextLogger
import net.corda.nodeapi.internal.network.CertificateRevocationRequest
import java.io.InputStream
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/**
 * Revocation requests in, CRLs out: the signed doorman CRL from storage or a static CRL file by its issuer key.
 */
@Path("")
class CertificateRevocationWebService(private val crlStorage: CertificateRevocationListStorage,
                                      private val crlFiles: Map<String, ByteArray>,
                                      private val crrWorkflow: CrrWorkflow,
                                      private val cacheTimeout: Duration) {
    private companion object {
        private val logger = contextLogger()
    }

    /** Each issuer's DER CRL and when it expires from the cache. */
    private val cache = ConcurrentHashMap<String, Pair<ByteArray, Instant>>()

    /** Stores the serialized [CertificateRevocationRequest]; answers its id. */
    @POST
    @Path("certificate-revocation-request")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    fun submitRevocationRequest(input: InputStream): Response {
        return try {
            val requestId = crrWorkflow.newRequest(input.readBytes().deserialize<CertificateRevocationRequest>())
            logger.info("Received revocation request $requestId")
            Response.ok(requestId).build()
        } catch (e: Exception) {
            logger.warn("Refused a certificate revocation request: ${e.message}")
            Response.status(Response.Status.BAD_REQUEST).entity(e.message ?: e.toString()).type(MediaType.TEXT_PLAIN).build()
        }
    }

    /** The DER CRL of [issuer] (upper-cased): the doorman's from storage, the others from the static files; 404 if none. */
    @GET
    @Path("certificate-revocation-list/{issuer}")
    @Produces("application/pkcs7-crl")
    fun getCertificateRevocationList(@PathParam("issuer") issuer: String): Response {
        val key = issuer.toUpperCase()
        val now = Instant.now()
        val crl = cache[key]?.takeIf { it.second > now }?.first
                ?: (if (key == DOORMAN_CRL_ISSUER) crlStorage.getCertificateRevocationList(key)?.encoded else crlFiles[key])
                        ?.also { cache[key] = it to now + cacheTimeout }
        return crl?.let { Response.ok(it).build() } ?: Response.status(Response.Status.NOT_FOUND).build()
    }
}
