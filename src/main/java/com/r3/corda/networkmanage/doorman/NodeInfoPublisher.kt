package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.persistence.NodeInfoStorage
import com.r3.corda.networkmanage.common.persistence.PrivateNetworkMapStorage
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient

/**
 * Stores published node infos; with a [doormanClient], enrols each node into the private network its doorman request named.
 */
class NodeInfoPublisher(private val pnmStorage: PrivateNetworkMapStorage,
                        private val nodeInfoStorage: NodeInfoStorage,
                        private val doormanClient: DoormanServiceClient?)
