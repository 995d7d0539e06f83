package com.r3.corda.networkmanage.tools.shell

import org.crsh.cli.Command
import org.crsh.cli.Man
import org.crsh.cli.Usage
import kotlin.concurrent.thread

/**
 * `shutdown`: stops the shell and the whole service.
 */
class ShutdownCommand : InteractiveShellCommand() {
    @Command
    @Man("Stops the shell and shuts the service down.")
    @Usage("shuts the service down")
    fun main() {
        out.println("Shutting down the ${commands().serviceName()} service.")
        // Stopping the shell interrupts the shell's threads: this command's, and an SSH command's until it has answered.
        // So the service is shut down on a thread of its own, once this command has answered.
        thread(name = "Shell shutdown") {
            Thread.sleep(500)
            InteractiveShell.shutdownService()
        }
    }
}
