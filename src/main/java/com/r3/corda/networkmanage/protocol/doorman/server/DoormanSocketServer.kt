/*
 * Runs the doorman socket server on the given port by handing NSNettyServer a
 * DoormanProtocolServerDispatcher over both storages, plus a decoder that turns each incoming
 * frame into a message.
 */
package com.r3.corda.networkmanage.protocol.doorman.server

import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import com.r3.corda.networkmanage.common.persistence.PrivateNetworkMapGlobalStorage
import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.server.NSNettyServer

import io.netty.buffer.ByteBuf

class DoormanSocketServer(port: Int,
                          privateNetworkMapStorage: PrivateNetworkMapGlobalStorage,
                          csrStorage: CertificateSigningRequestStorage,
                          config: SocketConfig)
    : NSNettyServer(port,
        DoormanProtocolServerDispatcher(privateNetworkMapStorage, csrStorage),
        { ordinal: Int, buf: ByteBuf -> DoormanProtocol.values()[ordinal].fromStream(buf) },
        config)
