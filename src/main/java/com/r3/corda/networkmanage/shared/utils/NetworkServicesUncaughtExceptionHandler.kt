/*
 * Reports a fatal error from a command-line service on the console, then ends the process. Picocli
 * execution failures are sorted by the type of their cause, and each type gets its own message. A
 * parameter error prints the usage of the command line that rejected it. Any other error prints
 * the usage built from the service object. Every path ends with exit status 1, except an error
 * that carries its own code, which exits with that code instead.
 */
package com.r3.corda.networkmanage.shared.utils

import com.r3.corda.networkmanage.common.utils.consoleLogger
import picocli.CommandLine
import java.io.IOException
import java.security.UnrecoverableKeyException
import kotlin.system.exitProcess

/**
 * An uncaught exception handler for nicer display of logs in stdout.
 */
class NetworkServicesUncaughtExceptionHandler(val service: BaseCommand) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        when {
            e is CommandLine.ExecutionException -> {
                consoleLogger.error("Error while executing ${service.serviceName} command")
                val executionExceptionCause = e.cause

                when {
                    executionExceptionCause is IllegalArgumentException -> {
                        consoleLogger.error("${service.serviceName} configuration error: ${executionExceptionCause.message}.\nPlease consult ${service.documentation} documentation.", executionExceptionCause)
                    }
                    executionExceptionCause is IOException -> {
                        consoleLogger.error("${executionExceptionCause.message}", executionExceptionCause)
                    }
                    executionExceptionCause is UnrecoverableKeyException -> {
                        consoleLogger.error("${executionExceptionCause.message}\n Check that the root private key password you entered is correct", executionExceptionCause)
                    }
                    executionExceptionCause is NetworkServicesErrorWithCode -> {
                        (executionExceptionCause as Exception).logMessage()
                        // This exits with the error's own code, so the exitProcess(1) at the end
                        // is never reached for this case.
                        exitProcess(executionExceptionCause.errorCode)
                    }
                    else -> {
                        val exceptionCauseMessage = executionExceptionCause?.message ?: "No error message."
                        // When the cause has a nested cause, that message is appended after a
                        // space. For example, cause "Bad value" with nested cause "x" gives
                        // "Unexpected Error: Bad value x". A cause with no message shows "No error
                        // message." instead.
                        consoleLogger.error("Unexpected Error: $exceptionCauseMessage${executionExceptionCause?.cause?.message?.let { " $it" } ?: ""}\nFull information can be found in log file", executionExceptionCause)
                    }
                }
            }
            e is CommandLine.ParameterException -> {
                consoleLogger.error("Command Line Parameter Error: ${e.message}.")
                e.commandLine.usage(System.err)
            }
            else -> {
                consoleLogger.error("Unexpected Error: ${e?.message ?: "with no message"}. Full information can be found in log file", e)
                // Usage comes from a new CommandLine built over the service, because these
                // exceptions carry no command line of their own.
                CommandLine(service).usage(System.err)
            }
        }

        exitProcess(1)
    }
}
