/*
 * Starts the network management server from the command line. main installs an uncaught exception
 * handler and lets picocli parse the arguments and run NetworkManagementServerCommand.call. That
 * call parses the HOCON config, optionally stores network parameters from a second file, then
 * builds and starts NetworkManagementServer with the debug options mixed in. A shutdown hook
 * closes the server when the JVM exits.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.DOCS_URL
import com.r3.corda.networkmanage.common.persistence.configureDatabase
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNetworkMapStorage
import com.r3.corda.networkmanage.shared.utils.BaseCommand
import com.r3.corda.networkmanage.shared.utils.NetworkServicesUncaughtExceptionHandler
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import net.corda.core.node.NetworkParameters
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import java.nio.file.Path

fun main(args: Array<String>) {
    val command = NetworkManagementServerCommand()
    // Set before parsing, so failures during startup also reach the handler.
    Thread.setDefaultUncaughtExceptionHandler(NetworkServicesUncaughtExceptionHandler(command))
    CommandLine.RunLast().execute(CommandLine(command).parseArgs(*args))
}

@Command(name = "network-management-server",
        description = ["Starts the doorman, network map and/or revocation service of a config file and runs until stopped."])
class NetworkManagementServerCommand : BaseCommand("Network Management Server", DOCS_URL) {
    @Option(names = ["-h", "--help"], usageHelp = true, description = ["Show this help message and exit."])
    var help = false

    @Option(names = ["--config-file"], required = true, description = ["The server's config file (HOCON)."])
    lateinit var configFile: Path

    @Option(names = ["--network-parameters"], description = ["A HOCON file of network parameters (minimumPlatformVersion, modifiedTime, epoch), stored for the network map before it starts."])
    var networkParametersFile: Path? = null

    @Mixin
    val cmdLineOptions = DebugCmdLineOptions()

    fun startServer(): NetworkManagementServer {
        // Unknown keys in the config file make parsing fail instead of being ignored.
        val config = parseFile(configFile).parseAs<NetworkManagementServerConfig>(UnknownConfigKeysPolicy.FAIL::handle)
        // The parameters are stored before the server is built, so the network map service finds
        // them when it starts.
        networkParametersFile?.let { saveNetworkParameters(config, parseFile(it).parseAs(UnknownConfigKeysPolicy.FAIL::handle)) }
        val server = NetworkManagementServer(config, cmdLineOptions)
        // A failed start closes the partly started server before rethrowing, releasing what it
        // opened.
        try {
            server.start()
        } catch (e: Exception) {
            server.close()
            throw e
        }
        return server
    }

    override fun call(): Int {
        val server = startServer()
        // call returns right after startup, and the shutdown hook is what closes the server when
        // the JVM stops.
        Runtime.getRuntime().addShutdownHook(Thread(server::close))
        consoleLogger.info("Network management server serving on http://${server.hostAndPort}")
        return 0
    }

    /**
     * setAllowMissing(false) makes a missing file an error rather than an empty config, and
     * resolve() substitutes references within the file.
     */
    private fun parseFile(file: Path): Config = ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(false)).resolve()

    private fun saveNetworkParameters(config: NetworkManagementServerConfig, networkParameters: NetworkParameters) {
        require(config.networkMap != null) { "Network parameters can only be stored for a network map service." }
        val database = configureDatabase(config.dataSourceProperties, config.database, setOf(NetworkManagementSchemaServices.NetworkMapSchemaV1))
        // The database is opened only for this write and is closed in finally even if saving
        // fails.
        try {
            PersistentNetworkMapStorage(database).saveNetworkParameters(networkParameters, null)
        } finally {
            database.close()
        }
    }
}
