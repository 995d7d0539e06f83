/*
 * Serves the network-map HTTP resource, backed by the node-info and network-map storages. An
 * upload goes through three stages in order: deserializing, the signature check and the configured
 * validation. Each failing stage maps to its own status, and only then is the publisher called.
 * Reads look up the storages and pass through one helper that turns null into 404 and any other
 * value into serialized bytes. All text replies come from one helper that sets text/plain.
 */
package com.r3.corda.networkmanage.doorman.webservice

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.persistence.NodeInfoStorage
import com.r3.corda.networkmanage.doorman.NetworkMapConfig
import com.r3.corda.networkmanage.doorman.NodeInfoPublisher
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.CertRole
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.SerializedBytes
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.core.utilities.contextLogger
import net.corda.nodeapi.internal.SignedNodeInfo
import java.io.InputStream
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status.BAD_REQUEST
import javax.ws.rs.core.Response.Status.FORBIDDEN
import javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR
import javax.ws.rs.core.Response.Status.NOT_FOUND

/**
 * The network map as nodes see it: publishing node infos, acknowledging parameters, fetching maps, node infos and parameters.
 * Everything is sent serialized; refusals answer 400/403 and what is not there 404, each with a text message.
 */
@Path("network-map")
class NetworkMapWebService(private val nodeInfoStorage: NodeInfoStorage,
                           private val networkMapStorage: NetworkMapStorage,
                           private val config: NetworkMapConfig,
                           private val nodeInfoPublisher: NodeInfoPublisher) {
    private companion object {
        private val logger = contextLogger()
    }

    /** Takes a serialized SignedNodeInfo signed by each of its identities. */
    @POST
    @Path("publish")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun publish(input: InputStream): Response {
        val signedNodeInfo = try {
            // The whole body is read into memory before it is deserialized; any failure here
            // returns 400 before signatures are looked at.
            input.readBytes().deserialize<SignedNodeInfo>()
        } catch (e: Exception) {
            return status(BAD_REQUEST, "Not a serialized signed node info: ${e.message}")
        }
        val nodeInfo = try {
            // verified() checks the signatures and yields the NodeInfo; a failure gets 403, so a
            // bad signature is told apart from malformed bytes.
            signedNodeInfo.verified()
        } catch (e: Exception) {
            return status(FORBIDDEN, "Node info signature check failed: ${e.message}")
        }
        return try {
            // Validation runs before publishing, so a node below the version floor is never handed
            // to the publisher.
            validate(nodeInfo)
            nodeInfoPublisher.publish(signedNodeInfo, nodeInfo)
            logger.info("Published node info ${signedNodeInfo.raw.hash} of ${nodeInfo.legalIdentitiesAndCerts.map { it.name }}")
            Response.ok().build()
        } catch (e: IllegalArgumentException) {
            status(BAD_REQUEST, e.message ?: e.toString())
        } catch (e: Exception) {
            // Anything else is treated as an internal failure: it is logged with its stack trace
            // and answered with 500.
            logger.error("Could not publish node info: ${e.message}", e)
            status(INTERNAL_SERVER_ERROR, "Could not publish node info: ${e.message}")
        }
    }

    /** Takes a serialized SignedDataWithCert of the accepted parameters' hash. */
    @POST
    @Path("ack-parameters")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun ackNetworkParameters(input: InputStream): Response {
        val signedHash = try {
            // Same staging as publish: malformed bytes get 400 and a bad signature gets 403.
            input.readBytes().deserialize<SignedDataWithCert<SecureHash>>()
        } catch (e: Exception) {
            return status(BAD_REQUEST, "Not a serialized signed parameters hash: ${e.message}")
        }
        val hash = try {
            signedHash.verified()
        } catch (e: Exception) {
            return status(FORBIDDEN, "Signature check failed: ${e.message}")
        }
        // The parameters looked up here are discarded; the call only checks that the hash is known
        // and answers 404 otherwise. This method logs the acknowledgement but does not store it.
        networkMapStorage.getNetworkParameters(hash) ?: return status(NOT_FOUND, "Unknown network parameters $hash")
        // Logs the X.500 subject of the certificate that signed the hash.
        logger.info("${signedHash.sig.by.subjectX500Principal} accepted network parameters $hash")
        return Response.ok().build()
    }

    /**
     * While no public map has been signed, publicNetworkMap is null and the reply is 404.
     */
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getNetworkMap(): Response =
            serialized(networkMapStorage.getNetworkMaps().publicNetworkMap?.signedNetworkMap, "No network map signed yet")

    /**
     * The path segment is the key into the private map table; an unknown id gets 404.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getPrivateNetworkMap(@PathParam("id") networkId: String): Response =
            serialized(networkMapStorage.getNetworkMaps().privateNetworkMaps[networkId]?.signedNetworkMap, "No network map for private network $networkId")

    /**
     * A hash that fails to parse and a well-formed but unknown hash both get the same 404 message.
     */
    @GET
    @Path("node-info/{hash}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getNodeInfo(@PathParam("hash") hash: String): Response =
            serialized(parse(hash)?.let { nodeInfoStorage.getNodeInfo(it) }, "Unknown node info $hash")

    /** The parameters as SignedDataWithCert; unsigned ones are not served. */
    @GET
    @Path("network-parameters/{hash}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getNetworkParameters(@PathParam("hash") hash: String): Response {
        // Stored parameters without a signature count as absent: the signature let-chain yields
        // null, so the reply is 404.
        val parameters = parse(hash)?.let { networkMapStorage.getNetworkParameters(it) }
        // Rebuilds the signed envelope from the raw stored bytes and the stored signature, so the
        // bytes the signature covers are served as stored.
        return serialized(parameters?.signature?.let { SignedDataWithCert(SerializedBytes<NetworkParameters>(parameters.parametersBytes), it) },
                "No signed network parameters $hash")
    }

    /**
     * Applies the configured version rules; a failed require throws IllegalArgumentException,
     * which publish turns into 400 with this message.
     */
    private fun validate(nodeInfo: NodeInfo) {
        val minimumPlatformVersion = config.versionInfoValidation.minimumPlatformVersion
        // Example: with a minimum of 4, a node reporting 3 is refused, while 4 and above pass.
        require(nodeInfo.platformVersion >= minimumPlatformVersion) {
            "Platform version ${nodeInfo.platformVersion} is below the minimum platform version $minimumPlatformVersion."
        }
        if (config.versionInfoValidation.newPKIOnly) {
            // A node with no legal identities passes, because all on an empty list is true;
            // otherwise every identity certificate must carry a certificate role.
            require(nodeInfo.legalIdentitiesAndCerts.all { CertRole.extract(it.certificate) != null }) { "Only identities certified under the new PKI (with certificate roles) are accepted." }
        }
    }

    /**
     * Any parse failure maps to null, which callers treat as not found.
     */
    private fun parse(hash: String): SecureHash? = try { SecureHash.parse(hash) } catch (e: Exception) { null }

    /**
     * A non-null value is serialized into the 200 body as octets; null becomes 404 with the given
     * text.
     */
    private fun serialized(value: Any?, notFound: String): Response =
            if (value == null) status(NOT_FOUND, notFound) else Response.ok(value.serialize().bytes).build()

    private fun status(status: Response.Status, message: String): Response = Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build()
}
