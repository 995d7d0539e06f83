// Stand-in for the ExternalResolver of a CRaSH build that has one (not in CRaSH 1.3.2): a 1.3.2
// CommandResolver plugin serving command classes registered by name through 1.3.2's ClassShellCommand.
package org.crsh.shell.impl.command

import org.crsh.command.BaseCommand
import org.crsh.lang.impl.java.ClassShellCommand
import org.crsh.plugin.CRaSHPlugin
import org.crsh.shell.impl.command.spi.Command
import org.crsh.shell.impl.command.spi.CommandResolver

class ExternalResolver : CRaSHPlugin<CommandResolver>(), CommandResolver {
    companion object {
        @JvmField
        val INSTANCE = ExternalResolver()
    }

    private val commands = LinkedHashMap<String, Pair<String, Class<out BaseCommand>>>()

    fun addCommand(name: String, description: String, clazz: Class<out BaseCommand>) {
        commands[name] = description to clazz
    }

    override fun getImplementation(): CommandResolver = this

    override fun getDescriptions(): Iterable<Map.Entry<String, String>> = commands.mapValues { it.value.first }.entries

    override fun resolveCommand(name: String): Command<*>? = commands[name]?.let { ClassShellCommand(it.second) }
}
