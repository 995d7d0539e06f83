package com.r3.corda.networkmanage.tools.shell

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import com.r3.corda.networkmanage.doorman.shell.NetworkManagementShellCommands
import net.corda.tools.shell.utlities.ANSIProgressRenderer
import org.crsh.command.BaseCommand
import org.crsh.auth.authInfo

/**
 * A base interactive shell command which provides functionality for constructing a base service instance within
 * the shell plugin.
 */
open class InteractiveShellCommand : BaseCommand() {
    /**
     * Provide access to the [NetworkManagementShellCommands] instance associated with this interactive shell command.
     */
    @Suppress("Unused", "MemberVisibilityCanBePrivate")
    fun commands(): NetworkManagementShellCommands {
        // Assumes the session was opened with NetworkManagementSSHAuthInfo. Any other auth info
        // throws ClassCastException.
        val authInfo = context.session.authInfo as NetworkManagementSSHAuthInfo
        return authInfo.shellCommands
    }

    /**
     * Provide access to a [ANSIProgressRenderer] instance.
     */
    @Suppress("Unused", "MemberVisibilityCanBePrivate")
    fun ansiProgressRenderer(): ANSIProgressRenderer? {
        val authInfo = context.session.authInfo as NetworkManagementSSHAuthInfo
        return authInfo.ansiProgressRenderer
    }

    /**
     * Provide access to a Jackson [ObjectMapper] instance.
     */
    @Suppress("Unused", "MemberVisibilityCanBePrivate")
    fun objectMapper(classLoader: ClassLoader?): ObjectMapper {
        val authInfo = context.session.authInfo as NetworkManagementSSHAuthInfo
        // This changes the mapper returned by the auth info in place. With a null classLoader, its
        // existing type factory is kept.
        return authInfo.yamlInputMapper.apply {
            if (classLoader != null) {
                // Lets Jackson resolve types named in YAML input from the given loader.
                typeFactory = TypeFactory.defaultInstance().withClassLoader(classLoader)
            }
        }
    }
}
