/*
 * Answers a GET on the status path with one plain-text line holding the start time read from the
 * injected server status.
 */
package com.r3.corda.networkmanage.doorman.webservice

import com.r3.corda.networkmanage.doorman.NetworkManagementServerStatus
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Path("status")
class MonitoringWebService(private val serverStatus: NetworkManagementServerStatus) {
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    fun status(): String = "serverStartTime: ${serverStatus.serverStartTime}"
}
