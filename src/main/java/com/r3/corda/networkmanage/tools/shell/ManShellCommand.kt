package com.r3.corda.networkmanage.tools.shell

import org.crsh.cli.Argument
import org.crsh.cli.Command
import org.crsh.cli.Man
import org.crsh.cli.Usage

/**
 * `man <command>`: prints what a `run` or `view` command does, its parameters and an example.
 */
class ManShellCommand : AbstractShellCommandHandler() {
    @Command
    @Man("Shows the description, parameters and an example of a command. Type 'man' by itself to see all commands.")
    @Usage("shows help for a command")
    fun main(@Usage("The command to explain") @Argument(unquote = false) command: List<String>?) {
        handleManRequest(command)
    }
}
