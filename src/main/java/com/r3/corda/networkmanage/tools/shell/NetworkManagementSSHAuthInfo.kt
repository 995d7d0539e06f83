package com.r3.corda.networkmanage.tools.shell

import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.corda.networkmanage.doorman.shell.NetworkManagementShellCommands
import net.corda.tools.shell.utlities.ANSIProgressRenderer
import org.crsh.auth.AuthInfo

/**
 * What a shell session carries: the service's commands, a progress renderer and the mapper that reads command arguments.
 */
class NetworkManagementSSHAuthInfo(override val isSuccessful: Boolean,
                                   val shellCommands: NetworkManagementShellCommands,
                                   val ansiProgressRenderer: ANSIProgressRenderer? = null) : AuthInfo {
    val yamlInputMapper: ObjectMapper by lazy { InteractiveShell.createYamlInputMapper() }
}
