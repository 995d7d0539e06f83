package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage

class DoormanShellCommandsImpl(private val csrStorage: CertificateSigningRequestStorage,
                               private val onShutdown: () -> Unit) : DoormanShellCommands {
    override fun serviceName() = "Doorman"

    override fun shutdown() = onShutdown()
}
