package com.r3.corda.networkmanage.tools.shell

/**
 * Chooses whether a command shows its man page or runs.
 */
enum class ExecutionType {
    MAN, // gives user man information
    RUN  // runs command
}
