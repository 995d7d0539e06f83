package com.r3.corda.networkmanage.common.persistence

import net.corda.core.node.NodeInfo
import net.corda.core.serialization.CordaSerializable

/**
 * Grouped [NodeInfo]s by network ID
 */
@CordaSerializable
data class NodeInfos(val publicNodeInfos: List<NodeInfo>, val privateNodeInfos: Map<String, List<NodeInfo>>)
