package com.r3.corda.networkmanage.doorman.shell

/** The network map's admin shell commands. */
interface NetworkMapShellCommands : NetworkManagementShellCommands
