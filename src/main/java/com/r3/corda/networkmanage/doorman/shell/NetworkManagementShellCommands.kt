package com.r3.corda.networkmanage.doorman.shell

/**
 * The commands a service offers in its admin shell; commands are declared on the sub-interfaces.
 */
interface NetworkManagementShellCommands {
    fun serviceName(): String

    /** Closes the whole service. */
    fun shutdown()
}
