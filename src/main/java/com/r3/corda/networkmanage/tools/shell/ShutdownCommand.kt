package com.r3.corda.networkmanage.tools.shell

import org.crsh.cli.Command
import org.crsh.cli.Man
import org.crsh.cli.Usage
import org.crsh.command.InvocationContext

/**
 * `shutdown`: stops the shell and the whole service.
 */
class ShutdownCommand : InteractiveShellCommand() {
    @Command
    @Man("Stops the shell and shuts the service down.")
    @Usage("shuts the service down")
    fun main(context: InvocationContext<Map<*, *>>) = InteractiveShell.shutdownService()
}
