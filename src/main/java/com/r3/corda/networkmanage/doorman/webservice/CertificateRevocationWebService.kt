package com.r3.corda.networkmanage.doorman.webservice

import com.r3.corda.networkmanage.api.workflow.CrrWorkflow
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationListStorage
import java.io.InputStream
import java.time.Duration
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
    @POST
    @Path("certificate-revocation-request")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    fun submitRevocationRequest(input: InputStream): Response {
        TODO("Revocation: HTTP service, socket service, workflow and CRL signer")
    }

    @GET
    @Path("certificate-revocation-list/{issuer}")
    @Produces("application/pkcs7-crl")
    fun getCertificateRevocationList(@PathParam("issuer") issuer: String): Response {
        TODO("Revocation: HTTP service, socket service, workflow and CRL signer")
    }
}
