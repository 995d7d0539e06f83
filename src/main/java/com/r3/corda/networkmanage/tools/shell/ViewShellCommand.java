/*
 * Exposes a CRaSH shell command shaped like the run command, but it hands the typed words to the
 * inherited handle method with ViewCommand instead and returns the result unchanged.
 */
package com.r3.corda.networkmanage.tools.shell;

import com.r3.corda.networkmanage.doorman.shell.ViewCommand;

import java.util.List;
import java.util.Map;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;

/**
 * The [ViewShellCommand] is a shell command for viewing the current state of the Network Management service
 */
public class ViewShellCommand extends AbstractShellCommandHandler {
    /**
     * The help text says typing view with no words lists the options; any words given are passed
     * on with their quotes kept.
     */
    @Command
    @Man("View current state of the Network Management service.\n\n" +
            "You can learn more about what commands are available by typing 'view' just by itself.")
    @Usage("Runs a method from the NetworkManagementCommand interface.")
    public Object main(InvocationContext<Map> context,
                       @Usage("The property to view. Type 'view' by itself to see all options")
                       @Argument(unquote = false)
                       List<String> command) {
        // Whatever handle returns goes straight back to the shell as this command's output.
        return handle(command, ViewCommand.class);
    }
}
