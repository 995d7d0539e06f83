/*
 * A CRaSH authentication plugin named networkManagement that checks string passwords. The user
 * name and password it accepts come from the simple-auth properties in its own plugin context.
 */
package com.r3.corda.networkmanage.tools.shell

import com.r3.corda.networkmanage.doorman.shell.NetworkManagementShellCommands
import org.crsh.auth.AuthenticationPlugin
import org.crsh.auth.SimpleAuthenticationPlugin.SIMPLE_PASSWORD
import org.crsh.auth.SimpleAuthenticationPlugin.SIMPLE_USERNAME
import org.crsh.plugin.CRaSHPlugin
import org.crsh.plugin.PropertyDescriptor

/**
 * Lets an SSH login in when its user and password are the shell config's (`crash.auth.simple.*`).
 */
class NetworkManagementAuthenticationPlugin(val shellCommands: NetworkManagementShellCommands) :
        CRaSHPlugin<NetworkManagementAuthenticationPlugin>(), AuthenticationPlugin<String> {
    override fun getName() = "networkManagement"

    override fun getCredentialType(): Class<String> = String::class.java

    override fun getImplementation() = this

    /**
     * Declares the two simple-auth properties so CRaSH supplies them to this plugin's context.
     */
    override fun createConfigurationCapabilities(): Iterable<PropertyDescriptor<*>> = listOf(SIMPLE_USERNAME, SIMPLE_PASSWORD)

    /**
     * A null user name is always refused, and both values are compared by plain string equality.
     */
    override fun authenticate(username: String?, password: String?): Boolean =
            username != null && username == context.getProperty(SIMPLE_USERNAME) && password == context.getProperty(SIMPLE_PASSWORD)
}
