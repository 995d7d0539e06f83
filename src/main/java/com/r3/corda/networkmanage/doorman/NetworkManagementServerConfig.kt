/*
 * Models the server's HOCON config: top-level address, database and shell settings plus up to
 * three service sections. Each section is a ServiceConfig subtype with a listener port, an
 * optional local signer and optional SSL settings. Defaults on the data classes fill in keys the
 * file omits. buildSocketConfig turns a service section into socket settings, and
 * shouldInitialiseShell decides whether the admin shell starts.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.hsm.configuration.LocalSignerConfig
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.SslConfig
import com.typesafe.config.Config
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import kotlin.reflect.KClass

/**
 * The server's config file: at least one of the three service sections, and never the network map
 * beside the doorman or revocation service (NetworkManagementServer checks both).
 */
data class NetworkManagementServerConfig(val address: NetworkHostAndPort,
                                         val dataSourceProperties: Properties,
                                         val database: DatabaseConfig = DatabaseConfig(),
                                         val shell: ShellConfig = ShellConfig(),
                                         val certificatesStoreFile: Path? = null,
                                         val certificatesStorePassword: String? = null,
                                         val doorman: DoormanConfig? = null,
                                         val networkMap: NetworkMapConfig? = null,
                                         val revocation: CertificateRevocationConfig? = null) {
    /**
     * Lists the configured services in the fixed order doorman, network map, revocation, skipping
     * absent sections, so the list may be empty. For example, with only networkMap set it has one
     * element.
     */
    val serviceConfigs: List<ServiceConfig> get() = listOfNotNull(doorman, networkMap, revocation)

    /**
     * Both the store file and the password must be set; if either is null, this throws
     * NullPointerException.
     */
    fun loadCertificatesStore(): X509KeyStore = X509KeyStore.fromFile(certificatesStoreFile!!, certificatesStorePassword!!, false)
}

/**
 * Sealed, so the three service config classes in this file are its only subtypes.
 */
sealed class ServiceConfig {
    abstract val ezmListener: EzmListenerConfig
    /**
     * Null when the service section has no local signer.
     */
    abstract val localSigner: LocalSignerConfig?
    abstract val ssl: SslConfig?
}

/**
 * Only updateInterval and ezmListener are required; every other field has a default.
 */
data class DoormanConfig(val updateInterval: Long,
                         override val ezmListener: EzmListenerConfig,
                         val approveAll: Boolean = false,
                         val versionInfoValidation: VersionInfoValidationConfig = VersionInfoValidationConfig(),
                         val workflow: WorkflowConfig? = null,
                         override val localSigner: LocalSignerConfig? = null,
                         override val ssl: SslConfig? = null) : ServiceConfig()

/**
 * revocation and doorman give the host and port of other services; checkRevocation and
 * privateNetworkAutoEnrolment default to false.
 */
data class NetworkMapConfig(override val ezmListener: EzmListenerConfig,
                            val versionInfoValidation: VersionInfoValidationConfig = VersionInfoValidationConfig(),
                            val checkRevocation: Boolean = false,
                            val revocation: RemoteEZMServiceConfig? = null,
                            val privateNetworkAutoEnrolment: Boolean = false,
                            val doorman: RemoteEZMServiceConfig? = null,
                            override val localSigner: LocalSignerConfig? = null,
                            override val ssl: SslConfig? = null) : ServiceConfig()

/** crlCacheTimeout is in milliseconds; each CRL file is served under its upper-cased name before the first dot. */
data class CertificateRevocationConfig(val crlCacheTimeout: Long,
                                       override val ezmListener: EzmListenerConfig,
                                       val approveAll: Boolean = false,
                                       val crlFiles: List<Path> = emptyList(),
                                       val workflow: WorkflowConfig? = null,
                                       override val localSigner: LocalSignerConfig? = null,
                                       override val ssl: SslConfig? = null) : ServiceConfig()

data class EzmListenerConfig(val port: Int)

/**
 * The defaults set the minimum platform version to 1 and leave newPKIOnly off.
 */
data class VersionInfoValidationConfig(val minimumPlatformVersion: Int = 1, val newPKIOnly: Boolean = false)

/** The plugin class needs a constructor whose first parameter is [config]. */
data class WorkflowConfig(val pluginClass: KClass<*>, val config: Config)

/** SSH runs only when sshdPort is set, and then needs user and password. */
data class ShellConfig(val sshdPort: Int? = null,
                       val user: String? = null,
                       val password: String? = null,
                       val sshHostKeyDirectory: Path? = null,
                       val commandsDirectory: Path = Paths.get("shell-commands"),
                       val localShell: Boolean = false)

/**
 * ssl defaults to false unless the config sets it.
 */
data class RemoteEZMServiceConfig(val host: String, val port: Int, val ssl: Boolean = false)

/** The service's socket settings; a client keeps reconnecting while its server is away. */
fun ServiceConfig.buildSocketConfig(client: Boolean = false): SocketConfig = SocketConfig(reconnect = client, sslConfig = ssl)

/**
 * The shell starts when an SSH port is configured or the local shell is enabled; either one alone
 * is enough.
 */
fun shouldInitialiseShell(config: NetworkManagementServerConfig): Boolean = config.shell.sshdPort != null || config.shell.localShell
