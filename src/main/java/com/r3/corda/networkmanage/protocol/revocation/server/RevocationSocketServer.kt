/*
 * Runs a socket server on the given port. It decodes each frame through the RevocationProtocol
 * constant at the received ordinal and hands every decoded message to one shared dispatcher built
 * from the two storages.
 */
package com.r3.corda.networkmanage.protocol.revocation.server

import com.r3.corda.networkmanage.common.persistence.CertificateRevocationListStorage
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationRequestStorage
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.server.NSNettyServer

/**
 * An ordinal past the last constant makes the values() indexing throw, so that frame is never
 * decoded.
 */
class RevocationSocketServer(port: Int,
                             crlStorage: CertificateRevocationListStorage,
                             crrStorage: CertificateRevocationRequestStorage,
                             config: SocketConfig)
    : NSNettyServer(port,
        RevocationProtocolServerDispatcher(crlStorage, crrStorage),
        { ordinal, buf -> RevocationProtocol.values()[ordinal].fromStream(buf) },
        config)
