/*
 * Dispatches shell input by reflecting over the declared methods of
 * `InteractiveShell.commandType`, keeping only those that carry a requested annotation, keyed by
 * method name. A recognised command name is either executed through
 * `InteractiveShell.runCommandFromString`, using a `StringToMethodCallParser` built for the same
 * type, or, in man mode, described from its `Description` annotation and the parser's parameter
 * text. A missing or unrecognised name instead prints a three-column help table. The table joins
 * the parser's commands with the annotated methods. All output goes to the inherited `out` stream.
 */
package com.r3.corda.networkmanage.tools.shell

import com.r3.corda.networkmanage.doorman.shell.Description
import com.r3.corda.networkmanage.doorman.shell.NetworkManagementShellCommands
import net.corda.client.jackson.StringToMethodCallParser
import org.crsh.text.Color
import org.crsh.text.Style
import java.lang.reflect.Method

open class AbstractShellCommandHandler : InteractiveShellCommand() {

    companion object {
        private val HEADER_STYLE: Style.Composite = Style.style().bold().underline()
    }

    /**
     * Runs the named command rather than printing its man page; the result is the command's return
     * value, or null when help was printed instead.
     */
    fun <T : Annotation> handle(commandWithArguments: List<String>?, commandType: Class<T>): Any? {
        return handle(commandWithArguments, commandType, false)
    }

    /**
     * man command entry point used to dispatch man [Description] request.
     */
    fun handleManRequest(commandWithArguments: List<String>?): Any? {
        return handle(commandWithArguments, Description::class.java, true)
    }

    /**
     * Returns Unit after a man page, the command result after a run, and null when help is shown.
     * Because methods are keyed by name, overloads collapse to the last one `toMap` sees.
     */
    private fun <T : Annotation> handle(commandWithArguments: List<String>?, requiredCommandAnnotation: Class<T>, printManPage: Boolean): Any? {
        // Keep only the command type's methods that carry the required annotation
        val availableMethods: Map<String, Method> = InteractiveShell.commandType.declaredMethods
                .filter { it.isAnnotationPresent(requiredCommandAnnotation) }
                .map { it.name to it }
                .toMap()
        // The parser is rebuilt on every call, and its command set is what supplies the parameter
        // text used by both the man page and the help table.
        val parser = StringToMethodCallParser(InteractiveShell.commandType, objectMapper(InteractiveShell.classLoader))
        val command: String? = commandWithArguments?.firstOrNull()
        if (command != null && availableMethods.containsKey(command)) {
            if (printManPage) {
                // The `!!` cannot fail here because `containsKey` was checked just above.
                val method = availableMethods[command]!!
                // Find parameters for command in parser
                val parameters = parser.availableCommands.entries.firstOrNull { it.key == command }!!.value
                printMan(method, parameters)
                return Unit
            }
            return InteractiveShell.runCommandFromString(commandWithArguments, out, commands(), parser)
        }
        // A null or empty argument list leaves `command` null, so only the help table is printed,
        // without the error line.
        if (command != null) {
            out.println("Unknown option '$command'. The possible options are:", Color.red)
        }
        printHelp(parser, availableMethods)
        return null
    }

    private fun printHelp(parser: StringToMethodCallParser<NetworkManagementShellCommands>, availableMethods: Map<String, Method>) {
        if (availableMethods.isEmpty()) {
            out.print("No available commands.")
            return
        }
        out.println("More detailed information is available for each of the following commands by typing 'man <COMMAND>':\n")

        // Rows are sorted by command name, and parser commands lacking the required annotation are
        // dropped.
        val entryList: List<List<String>> =
                parser
                        .availableCommands
                        .entries
                        .sortedBy { it.key }
                        .filter { availableMethods.containsKey(it.key) }
                        .map { entry ->
                            listOf(entry.key, entry.value, availableMethods[entry.key]!!.getAnnotation(Description::class.java).description)
                        }
        val columnHeaders = listOf("name", "parameters", "description")

        val columnWidths = listOf(
                longestStringForColumn(entryList, 0, columnHeaders),
                longestStringForColumn(entryList, 1, columnHeaders),
                longestStringForColumn(entryList, 2, columnHeaders)
        )

        // Print header
        printLineWithPadding(columnHeaders, columnWidths, paddingChar = ' ', style = HEADER_STYLE)
        // Print table
        entryList.forEach { printLineWithPadding(it, columnWidths) }
    }

    /**
     * Width is the longer of the widest cell and the header; e.g. cells of lengths 4 and 9 under
     * "name" (4) give 9, while no rows give 4.
     */
    private fun longestStringForColumn(rows: List<List<String>>, columnIndex: Int, columnHeaders: List<String>): Int {
        val longestStringLength = rows.maxByOrNull { it[columnIndex].length }?.get(columnIndex)?.length ?: 0
        return maxOf(longestStringLength, columnHeaders[columnIndex].length)
    }

    /**
     * `padEnd` only lengthens, so a value already at the column width is printed unchanged, and "
     * | " separates the three cells.
     */
    private fun printLineWithPadding(rowValues: List<String>, columnWidths: List<Int>, paddingChar: Char = ' ', style: Style = Style.reset) {
        out.print("${rowValues[0].padEnd(columnWidths[0], paddingChar)} | ", style)
        out.print("${rowValues[1].padEnd(columnWidths[1], paddingChar)} | ", style)
        out.print("${rowValues[2].padEnd(columnWidths[2], paddingChar)}\n", style)
    }

    private fun printMan(command: Method, parameters: String) {
        val annotation = command.getAnnotation(Description::class.java)

        out.println("\nDescription", HEADER_STYLE)
        out.println(annotation.description)

        out.println("\nParameters", HEADER_STYLE)
        // An empty parameter string means the command takes no arguments, shown as "None".
        out.println(if (parameters.isEmpty()) "None" else parameters)

        out.println("\nExample", HEADER_STYLE)
        out.println(annotation.example)
    }
}
