/*
 * Exposes a CRaSH shell command that passes the typed words, unchanged, to the inherited handle
 * method together with the RunCommand class, and returns that call's result to the shell.
 */
package com.r3.corda.networkmanage.tools.shell;

import com.r3.corda.networkmanage.doorman.shell.RunCommand;

import java.util.List;
import java.util.Map;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;

/**
 * The [RunShellCommand] is a shell command for running methods from the NetworkManagementShellCommands interface
 */
public class RunShellCommand extends AbstractShellCommandHandler {
    /**
     * CRaSH calls this method when run is typed; because unquote is disabled, quoted words reach
     * the list with their quotes still in place.
     */
    @Command
    @Man("Runs a method from the current Network Management service's command interface.\n\n" +
        "You can learn more about what commands are available by typing 'run' just by itself")
    @Usage("runs a method from the NetworkManagementCommand interface")
    public Object main(InvocationContext<Map> context,
                       @Usage("The command to run. Type 'run' by itself to see all options")
                       @Argument(unquote = false)
                       List<String> command) {
        // The RunCommand class literal is the only difference from the view command, which makes
        // the same handle call.
        return handle(command, RunCommand.class);
    }
}
