package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.persistence.NodeInfoStorage

class NetworkMapShellCommandsImpl(private val networkMapStorage: NetworkMapStorage,
                                  private val nodeInfoStorage: NodeInfoStorage,
                                  private val onShutdown: () -> Unit) : NetworkMapShellCommands {
    override fun serviceName() = "NetworkMap"

    override fun shutdown() = onShutdown()
}
