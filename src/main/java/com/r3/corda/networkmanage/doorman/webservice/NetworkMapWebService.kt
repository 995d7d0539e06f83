package com.r3.corda.networkmanage.doorman.webservice

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.persistence.NodeInfoStorage
import com.r3.corda.networkmanage.doorman.NetworkMapConfig
import com.r3.corda.networkmanage.doorman.NodeInfoPublisher
import java.io.InputStream
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/**
 * The network map as nodes see it: publishing node infos, acknowledging parameters, fetching maps, node infos and parameters.
 */
@Path("network-map")
class NetworkMapWebService(private val nodeInfoStorage: NodeInfoStorage,
                           private val networkMapStorage: NetworkMapStorage,
                           private val config: NetworkMapConfig,
                           private val nodeInfoPublisher: NodeInfoPublisher) {
    @POST
    @Path("publish")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun publish(input: InputStream): Response {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }

    @POST
    @Path("ack-parameters")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun ackNetworkParameters(input: InputStream): Response {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getNetworkMap(): Response {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getPrivateNetworkMap(@PathParam("id") networkId: String): Response {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }

    @GET
    @Path("node-info/{hash}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getNodeInfo(@PathParam("hash") hash: String): Response {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }

    @GET
    @Path("network-parameters/{hash}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getNetworkParameters(@PathParam("hash") hash: String): Response {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }
}
