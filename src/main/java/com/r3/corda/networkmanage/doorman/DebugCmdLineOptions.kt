/*
 * Holds debug command-line switches that picocli fills in when the class is mixed into a command.
 */
package com.r3.corda.networkmanage.doorman

import picocli.CommandLine.Option

/**
 * Every switch defaults to false, so leaving a flag out keeps normal startup.
 */
class DebugCmdLineOptions {
    @Option(names = ["--ignore-migration"], description = ["Start on a database whose migration version is missing or different, and record the current one."])
    var ignoreMigration: Boolean = false

    @Option(names = ["--ignore-doorman-config"], description = ["Do not start the doorman service even if it is configured."])
    var ignoreDoormanConfig: Boolean = false

    @Option(names = ["--ignore-network-map-config"], description = ["Do not start the network map service even if it is configured."])
    var ignoreNetworkMapConfig: Boolean = false
}
