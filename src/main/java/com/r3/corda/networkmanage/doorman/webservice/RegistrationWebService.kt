/*
 * Handles node certificate requests. submitRequest checks the Platform-Version header against the
 * configured minimum and parses the DER body. If a UUID header is present, it resolves that
 * private network. It then passes the request and its metadata to the workflow and returns the new
 * id. retrieveCert later looks that id up and answers according to the request's status, zipping
 * the issued chain once the request is done.
 */
package com.r3.corda.networkmanage.doorman.webservice

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.api.workflow.CsrAndMeta
import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.corda.networkmanage.common.persistence.PrivateNetworkMapGlobalStorage
import com.r3.corda.networkmanage.doorman.DoormanConfig
import net.corda.core.utilities.contextLogger
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status.BAD_REQUEST
import javax.ws.rs.core.Response.Status.NOT_FOUND
import javax.ws.rs.core.Response.Status.UNAUTHORIZED

/**
 * Node registration: a node posts its PKCS#10 request and polls for the issued certificate chain.
 */
@Path("certificate")
class RegistrationWebService(private val csrWorkflow: CsrWorkflow,
                             private val pnmGlobalStorage: PrivateNetworkMapGlobalStorage,
                             private val config: DoormanConfig) {
    private companion object {
        private val logger = contextLogger()
    }

    /** Stores the DER request (in the private network the header names, which must allow auto joining); answers its id. */
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    fun submitRequest(input: InputStream,
                      @HeaderParam("Platform-Version") platformVersion: Int?,
                      @HeaderParam("Client-Version") clientVersion: String?,
                      @HeaderParam("Private-Network-Map") privateNetworkMap: String?): Response {
        // Example: with a minimum of 4, a missing header or a value of 3 gets 400 before the body
        // is read; 4 or more continues.
        val minimumPlatformVersion = config.versionInfoValidation.minimumPlatformVersion
        if (platformVersion == null || platformVersion < minimumPlatformVersion) {
            return status(BAD_REQUEST, "Platform version $platformVersion is below the minimum platform version $minimumPlatformVersion.")
        }
        return try {
            // The body must be a DER PKCS#10 request; a parse failure is caught below.
            val request = PKCS10CertificationRequest(input.readBytes())
            // A header that is not a UUID makes fromString throw, so the request is refused with
            // 400; without the header no lookup happens and the metadata stays empty.
            val pnm = privateNetworkMap?.let { pnmGlobalStorage.validatePrivateNetworkMapAsAutoJoinable(UUID.fromString(it)) }
            // The value returned by the private-network check is stored under the pnm key of the
            // request metadata.
            val requestId = csrWorkflow.newRequest(CsrAndMeta(request, if (pnm != null) mapOf("pnm" to pnm) else emptyMap()))
            logger.info("Received request $requestId for ${request.subject} (platform version $platformVersion, client version $clientVersion)")
            // The 200 body is the request id the client then polls with.
            Response.ok(requestId).build()
        } catch (e: Exception) {
            // Every exception, whether from parsing, the private-network check or the workflow, is
            // logged as a warning and answered with 400 and its message.
            logger.warn("Refused a certificate signing request: ${e.message}")
            status(BAD_REQUEST, e.message ?: e.toString())
        }
    }

    /** 200 with a zip of the issued chain's certificates (DER, leaf first), 204 while pending, 401 with the reason when rejected. */
    @GET
    @Path("{id}")
    @Produces("application/zip")
    fun retrieveCert(@PathParam("id") requestId: String): Response {
        // An id the workflow does not know gets 404.
        val request = csrWorkflow.getRequest(requestId) ?: return status(NOT_FOUND, "Unknown request $requestId")
        return when (request.status) {
            // For DONE the code relies on certPath being set; each certificate's DER encoding
            // becomes one zip entry, in chain order.
            RequestStatus.DONE -> Response.ok(zip(request.certPath!!.certificates.map { it.encoded })).build()
            // Joins whichever of the reason name and the remark exist with ": ". Both give "NAME:
            // remark", one gives just that part, and neither gives "Rejected".
            RequestStatus.REJECTED -> status(UNAUTHORIZED, listOfNotNull(request.rejectionReason?.name, request.remark).joinToString(": ").ifEmpty { "Rejected" })
            else -> Response.noContent().build()
        }
    }

    /**
     * Builds the archive in memory; use closes the zip stream, which finishes the archive, before
     * toByteArray takes the bytes. Example: three certificates become certificate-0.cer,
     * certificate-1.cer and certificate-2.cer.
     */
    private fun zip(entries: List<ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEachIndexed { index, der ->
                zip.putNextEntry(ZipEntry("certificate-$index.cer"))
                zip.write(der)
                // Each entry is closed before the next one is opened.
                zip.closeEntry()
            }
        }
    }.toByteArray()

    private fun status(status: Response.Status, message: String): Response = Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build()
}
