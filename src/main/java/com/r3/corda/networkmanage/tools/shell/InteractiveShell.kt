/*
 * Embeds a CRaSH shell for a network management service and runs typed commands against a shared
 * commands object. startShell stores the commands object, interface class and class loader in this
 * singleton, turns ShellConfig into CRaSH properties (SSH port, simple username/password login,
 * host key location) and registers the man, run, view and shutdown commands with the global
 * ExternalResolver. It then has ShellLifecycle mount the command folders and plugins and build the
 * Shell, optionally attaching a local terminal that shuts the service down when it closes.
 * runCommandFromString parses a line into a method call on the commands object and prints any
 * non-empty result as YAML or JSON. startShell must run before commandType or
 * ShellLifecycle.start, which dereference the stored state with !!.
 */
package com.r3.corda.networkmanage.tools.shell

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.r3.corda.networkmanage.doorman.ShellConfig
import com.r3.corda.networkmanage.doorman.shell.NetworkManagementShellCommands
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.PrintWriter
import java.nio.file.Path
import java.util.Properties
import java.util.logging.Level
import kotlin.concurrent.thread
import net.corda.client.jackson.JacksonSupport
import net.corda.client.jackson.StringToMethodCallParser
import net.corda.core.concurrent.CordaFuture
import net.corda.core.internal.rootCause
import net.corda.core.internal.createDirectories
import net.corda.core.internal.div
import net.corda.core.internal.concurrent.doneFuture
import net.corda.tools.shell.utlities.StdoutANSIProgressRenderer
import org.crsh.console.jline.JLineProcessor
import org.crsh.console.jline.TerminalFactory
import org.crsh.console.jline.console.ConsoleReader
import org.crsh.lang.impl.java.JavaLanguage
import org.crsh.lang.impl.script.ScriptLanguage
import org.crsh.plugin.CRaSHPlugin
import org.crsh.plugin.PluginContext
import org.crsh.plugin.PluginLifeCycle
import org.crsh.plugin.ServiceLoaderDiscovery
import org.crsh.shell.Shell
import org.crsh.shell.ShellFactory
import org.crsh.shell.impl.command.AuthInfoShellFactory
import org.crsh.shell.impl.command.CRaSHShellFactory
import org.crsh.shell.impl.command.ExternalResolver
import org.crsh.shell.impl.command.create
import org.crsh.ssh.SSHPlugin
import org.crsh.text.Color
import org.crsh.text.RenderPrintWriter
import org.crsh.util.InterruptHandler
import org.crsh.util.Utils
import org.crsh.vfs.FS
import org.crsh.vfs.spi.file.FileMountFactory
import org.crsh.vfs.spi.url.ClassPathMountFactory
import org.slf4j.LoggerFactory

/** Utilities for working with the CRaSH shell and serialising output in different formats. */
@Suppress("TooManyFunctions")
object InteractiveShell {
    private val logger = LoggerFactory.getLogger(InteractiveShell::class.java)

    /**
     * Set by startShell and read with !! by ShellLifecycle.start, so it must be assigned before
     * the lifecycle starts; shutdownService also calls shutdown on it.
     */
    private var shellCommands: NetworkManagementShellCommands? = null
    /**
     * Read by commandType, which throws NullPointerException if accessed before startShell.
     */
    private var commandsInterfaceClass: Class<out NetworkManagementShellCommands>? = null
    /**
     * Non-null from startShell until shutdownShell, which is exactly what started() reports; the
     * local terminal processor also reads it.
     */
    private var shell: Shell? = null
    private var shellLifecycle: ShellLifecycle? = null
    @JvmStatic
    var classLoader: ClassLoader? = null
        private set
    /**
     * Defaults to YAML and is what runCommandFromString uses to format every result.
     */
    private var outputFormat: OutputFormat = OutputFormat.YAML

    @JvmStatic
    val commandType
        get() = commandsInterfaceClass!!

    @JvmStatic
    fun started(): Boolean {
        return shell != null
    }

    /**
     * Starts the shell, with an SSH daemon and a local terminal shell when configured.
     *
     * @param classLoader Custom shell commands classloader.
     * @param commandsInterface Custom shell commands interface class.
     */
    // SSH and terminal shell are conditional features!
    fun startShell(shellConfig: ShellConfig, shellCommands: NetworkManagementShellCommands, classLoader: ClassLoader? = null, commandsInterface: Class<out NetworkManagementShellCommands>) {

        InteractiveShell.shellCommands = shellCommands
        this.commandsInterfaceClass = commandsInterface
        this.classLoader = classLoader
        val config = Properties()
        // SSH is enabled only when a port is configured, and then the user and password are both
        // required; a missing one throws before any command is registered or the shell starts.
        val runSshDaemon = shellConfig.sshdPort != null
        if (runSshDaemon) {
            if (shellConfig.user == null) {
                throw IllegalArgumentException("shell sshdPort set but user not configured")
            }
            if (shellConfig.password == null) {
                throw IllegalArgumentException("shell sshdPort set but password not configured")
            }
            config["crash.ssh.port"] = shellConfig.sshdPort?.toString()
            config["crash.auth"] = "networkManagement"
            config["crash.auth.simple.username"] = shellConfig.user
            config["crash.auth.simple.password"] = shellConfig.password
            // Without a host key directory no key path is set; with one, the directory is created
            // if needed and key generation is enabled for hostkey.pem inside it.
            shellConfig.sshHostKeyDirectory?.let {
                val sshKeysDir = it.createDirectories()
                config["crash.ssh.keypath"] = (sshKeysDir / "hostkey.pem").toString()
                config["crash.ssh.keygen"] = "true"
            }
        }

        // These registrations must happen before ShellLifecycle.start, because that method adds
        // the same ExternalResolver.INSTANCE to the plugin list.
        ExternalResolver.INSTANCE.addCommand(
                "man",
                "Show help for any command within the ${shellCommands.serviceName()} service.",
                ManShellCommand::class.java
        )
        ExternalResolver.INSTANCE.addCommand(
                "run",
                "Run a process in the ${shellCommands.serviceName()} service.",
                RunShellCommand::class.java
        )
        ExternalResolver.INSTANCE.addCommand(
                "view",
                "View current properties about the ${shellCommands.serviceName()} service.",
                ViewShellCommand::class.java
        )
        ExternalResolver.INSTANCE.addCommand(
                "shutdown",
                "Shutdown the ${shellCommands.serviceName()} service.",
                ShutdownCommand::class.java
        )
        shellLifecycle = ShellLifecycle(shellConfig.commandsDirectory)
        // The shell must be assigned before runLocalShell, whose JLineProcessor is given this
        // field.
        shell = shellLifecycle!!.start(config)
        if (shellConfig.localShell) {
            runLocalShell {
                shellCommands.shutdown()
            }
        }
    }

    // Runs the shell on the local terminal; onExit is invoked once the terminal shell has closed.
    private fun runLocalShell(onExit: () -> Unit) {
        val terminal = TerminalFactory.create()
        val consoleReader = ConsoleReader("Network Management", FileInputStream(FileDescriptor.`in`), System.out, terminal)
        val jlineProcessor = JLineProcessor(terminal.isAnsiSupported, shell, consoleReader, System.out)
        // Routes interrupt signals to the processor, so an interrupt is handed to the shell rather
        // than ending the process.
        InterruptHandler { jlineProcessor.interrupt() }.install()
        // Both threads are daemons, so neither keeps the JVM alive; the terminator blocks in
        // closed() until the processor finishes, then restores the terminal settings before
        // calling onExit.
        thread(name = "Command line shell processor", isDaemon = true) { jlineProcessor.run() }
        thread(name = "Command line shell terminator", isDaemon = true) {
            jlineProcessor.closed()
            terminal.restore()
            onExit()
        }
    }

    /**
     * Shuts down the shell without doing any management of other services.
     */
    @JvmStatic
    fun shutdownShell() {
        logger.info("Shutting down the embedded shell")
        // Stops the lifecycle before closing the shell; with the null-safe calls this does nothing
        // when the shell was never started, and clearing the fields makes started() return false
        // again.
        shellLifecycle?.stop()
        shell?.close()
        shell = null
        shellLifecycle = null
    }

    /**
     * Stop the embedded shell then shutdown all framework services and services.
     */
    @JvmStatic
    fun shutdownService() {
        shutdownShell()
        shellCommands?.shutdown()
    }

    @JvmStatic
    fun runCommandFromString(input: List<String>,
                             out: RenderPrintWriter,
                             shellCommands: NetworkManagementShellCommands,
                             stringToMethodCallParser: StringToMethodCallParser<in NetworkManagementShellCommands>): Any? {
        var result: Any? = null
        // Tokens are rejoined with single spaces and every leading or trailing char at or below a
        // space is cut, so ["run", "x", ""] becomes "run x".
        val command = input.joinToString(" ").trim { it <= ' ' }
        try {
            val call = stringToMethodCallParser.parse(shellCommands, command)
            result = call.call()
            // Unit and Void results print nothing and are returned as they are; any other result
            // is printed and replaced by the already completed future from printAndFollowResponse.
            if (result != null && result !== Unit && result !is Void) {
                result = printAndFollowResponse(result, out, outputFormat)
            }
        } catch (e: StringToMethodCallParser.UnparseableCallException) {
            out.println(e.message, Color.red)
            out.println("Please try 'man ${input.first()}' to learn what syntax is acceptable")
        } catch (e: Exception) {
            // Only the root cause is shown, and if the call itself throws, null is returned.
            out.println("Call failed: ${e.rootCause}", Color.red)
        }
        return result
    }

    private fun printAndFollowResponse(response: Any?, out: PrintWriter, outputFormat: OutputFormat): CordaFuture<Unit> {
        val objectMapper = createOutputMapper(outputFormat)
        val mapElement: (Any?) -> String = { element -> objectMapper.writeValueAsString(element) }
        return maybeFollow(response, mapElement, out)
    }

    /**
     * A null response prints nothing; otherwise exactly one serialised string is printed, and
     * either way the returned future is already complete.
     */
    private fun maybeFollow(response: Any?, printerFun: (Any?) -> String, out: PrintWriter): CordaFuture<Unit> {
        return when (response) {
            null -> doneFuture(Unit)
            else -> {
                out.println(printerFun(response))
                doneFuture(Unit)
            }
        }
    }

    /**
     * A new mapper is built per call; the YAML variant omits the leading document marker.
     */
    private fun createOutputMapper(outputFormat: OutputFormat) = when (outputFormat) {
        OutputFormat.JSON -> JacksonSupport.createNonRpcMapper(jsonFactory = JsonFactory())
        OutputFormat.YAML -> JacksonSupport.createNonRpcMapper(jsonFactory = YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER))
    }.also {
        // With FAIL_ON_EMPTY_BEANS off, an object with no serialisable properties prints as an
        // empty object instead of throwing.
        it.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        it.enable(SerializationFeature.INDENT_OUTPUT)
    }

    /**
     * Builds the CRaSH plugin context from the shared shellCommands and returns the shell used by
     * the local terminal.
     */
    class ShellLifecycle(private val extraShellCommandsPath: Path) : PluginLifeCycle() {
        fun start(config: Properties): Shell {
            val root = java.util.logging.Logger.getLogger("")
            // This turns off the java.util.logging root logger for the whole process, not only for
            // the shell.
            root.level = Level.OFF
            val classLoader = ShellLifecycle::class.java.classLoader
            val classpathDriver = ClassPathMountFactory(classLoader)
            val fileDriver = FileMountFactory(Utils.getCurrentDirectory())
            // Commands are loaded from the commands directory, created if missing, and from a
            // classpath folder named after the lower-cased service name, so a service named
            // "Doorman" maps to .../tools/shell/doorman/.
            val fs = FS.Builder()
                    .register("file", fileDriver)
                    .mount("file:" + extraShellCommandsPath.toAbsolutePath().createDirectories())
                    .register("classpath", classpathDriver)
                    .mount("classpath:/com/r3/corda/networkmanage/tools/shell/${shellCommands!!.serviceName().toLowerCase()}/")
                    .build()
            // CRaSH's own configuration is read from the classpath folder /crash.
            val conf = FS.Builder().register("classpath", classpathDriver).mount("classpath:/crash").build()
            val discovery = object : ServiceLoaderDiscovery(classLoader) {
                override fun getPlugins(): Iterable<CRaSHPlugin<*>> {
                    val plugins = super.getPlugins()
                            .filterNot {
                                // Drop the built-in Java and script languages, any discovered SSH plugin and the
                                // shell factory; a fresh SSHPlugin and a factory keeping auth info are added instead.
                                it is JavaLanguage || it is SSHPlugin || it is ScriptLanguage || it is CRaSHShellFactory
                            } + SSHPlugin()
                    // Authentication for SSH logins is supplied by this plugin, which is built
                    // from the shared shellCommands; the resolver serves the commands added above.
                    return plugins + NetworkManagementAuthenticationPlugin(shellCommands!!) + ExternalResolver.INSTANCE +
                            AuthInfoShellFactory(NetworkManagementSSHAuthInfo(true, shellCommands!!, StdoutANSIProgressRenderer))
                }
            }
            // refresh runs the discovery above; the properties are set before start(context),
            // which starts the plugins with that configuration.
            val context = PluginContext(discovery, emptyMap<String, Any>(), fs, conf, classLoader)
            context.refresh()
            this.setConfig(config)
            this.start(context)
            // The local shell gets its own auth info, differing from the SSH one in the factory
            // only by its first argument.
            return context.getPlugin(ShellFactory::class.java).create(null, NetworkManagementSSHAuthInfo(false, shellCommands!!, StdoutANSIProgressRenderer))
        }
    }

    enum class OutputFormat {
        JSON,
        YAML
    }

    /**
     * Returns a fresh, unconfigured YAML mapper on each call, so changes a caller makes to it are
     * not seen by others.
     */
    fun createYamlInputMapper(): ObjectMapper {
        val factory = YAMLFactory()
        return ObjectMapper(factory)
    }
}
