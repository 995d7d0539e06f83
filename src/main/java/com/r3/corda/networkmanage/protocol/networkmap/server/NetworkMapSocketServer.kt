package com.r3.corda.networkmanage.protocol.networkmap.server

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.doorman.NodeInfoRetriever
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.server.NSNettyServer

/**
 * This is the entry class for [NSNettyServer]. It specifies what dispatcher will be used and how incoming messages will be deserialised from streams.
 *
 * @constructor creates server instance with given configuration
 * @param port listening port for this server
 * @param networkMapStorage storage for network maps
 * @param nodeInfoRetriever retrieval for node information
 * @param config [SocketConfig] configuration for this server
 */
class NetworkMapSocketServer(
        port: Int,
        networkMapStorage: NetworkMapStorage,
        nodeInfoRetriever: NodeInfoRetriever,
        config: SocketConfig) : NSNettyServer(
        port,
        NetworkMapProtocolServerDispatcher(networkMapStorage, nodeInfoRetriever),
        {ordinal, buf -> NetworkMapProtocol.values()[ordinal].fromStream(buf)},
        config)
