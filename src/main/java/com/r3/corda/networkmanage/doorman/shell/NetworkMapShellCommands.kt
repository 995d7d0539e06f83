/*
 * Declares the network map's shell commands: views of node infos and of the network parameters,
 * and a run command that switches a parameters update's flag day. The switch returns the refreshed
 * parameters view.
 */
package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.common.sockets.ParametersUpdateData
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.node.NetworkParameters

/** The network map's admin shell commands. */
interface NetworkMapShellCommands : NetworkManagementShellCommands {
    /**
     * privateNetwork holds the network id string, or null for nodes on the public network.
     */
    @ViewCommand
    @Description("Lists the current node infos with their hash and private network (null: the public network).",
            "view nodeInfos")
    fun nodeInfos(): List<NodeInfoSummary>

    @ViewCommand
    @Description("Shows the network parameters of the public network map (before the first map: the latest stored) and the pending parameters update.",
            "view networkParameters")
    /**
     * signed is true only when the stored parameters carry a signature.
     */
    fun networkParameters(): NetworkParametersSummary

    /**
     * updateId is the id field of the ParametersUpdateData that networkParameters shows.
     */
    @RunCommand
    @Description("Switches the flag day of the parameters update with this id, so the network map moves to its new parameters.",
            "run switchFlagDay updateId: 1")
    /**
     * Returns the parameters view after the switch, so the caller sees its effect.
     */
    fun switchFlagDay(updateId: Long): NetworkParametersSummary
}

/** What the shell shows of a node info. */
data class NodeInfoSummary(val hash: SecureHash,
                           val privateNetwork: String?,
                           val legalNames: List<CordaX500Name>,
                           val addresses: List<String>,
                           val platformVersion: Int,
                           val serial: Long)

/** What the shell shows of the network parameters. */
data class NetworkParametersSummary(val hash: SecureHash,
                                    val parameters: NetworkParameters,
                                    val signed: Boolean,
                                    val parametersUpdate: ParametersUpdateData?)
