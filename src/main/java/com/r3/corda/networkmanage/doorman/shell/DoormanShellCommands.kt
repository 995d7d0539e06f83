package com.r3.corda.networkmanage.doorman.shell

/** The doorman's admin shell commands. */
interface DoormanShellCommands : NetworkManagementShellCommands
