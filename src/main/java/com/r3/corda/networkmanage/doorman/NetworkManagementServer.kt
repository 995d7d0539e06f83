/*
 * Builds a network management process from one configuration and runs the doorman, network map and
 * revocation services it asks for. Construction opens a database that must carry exactly one
 * schema and checks its migrations. start() turns each enabled service config into a web service,
 * starting its socket listener, optional local signing task, outbound clients and interactive
 * shell along the way. All of these are hosted on one web server together with a monitoring
 * endpoint. Each started resource pushes a close action onto a shared list, and close() runs that
 * list newest-first, logging and skipping failures.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.api.workflow.CrrWorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.CsrWorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowRequestData
import com.r3.corda.networkmanage.common.migration.MigrationException
import com.r3.corda.networkmanage.common.migration.MigrationType
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationRequestStorage
import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import com.r3.corda.networkmanage.common.persistence.configureDatabase
import com.r3.corda.networkmanage.common.signer.CertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.CertificateSigningRequestSigner
import com.r3.corda.networkmanage.common.signer.NetworkMapSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.sockets.StorageCertificateRevocationListRepository
import com.r3.corda.networkmanage.common.sockets.StorageCertificateSigningRequestRepository
import com.r3.corda.networkmanage.common.sockets.StorageNetworkMapRepository
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.doorman.shell.DoormanShellCommands
import com.r3.corda.networkmanage.doorman.shell.DoormanShellCommandsImpl
import com.r3.corda.networkmanage.doorman.shell.NetworkMapShellCommands
import com.r3.corda.networkmanage.doorman.shell.NetworkMapShellCommandsImpl
import com.r3.corda.networkmanage.doorman.webservice.CertificateRevocationWebService
import com.r3.corda.networkmanage.doorman.webservice.MonitoringWebService
import com.r3.corda.networkmanage.doorman.webservice.NetworkMapWebService
import com.r3.corda.networkmanage.doorman.webservice.RegistrationWebService
import com.r3.corda.networkmanage.doorman.workflow.InternalCrrWorkflow
import com.r3.corda.networkmanage.doorman.workflow.InternalCsrWorkflow
import com.r3.corda.networkmanage.hsm.configuration.LocalSignerConfig
import com.r3.corda.networkmanage.hsm.configuration.getSigner
import com.r3.corda.networkmanage.migration.MigrationManager
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.protocol.doorman.server.DoormanSocketServer
import com.r3.corda.networkmanage.protocol.networkmap.server.NetworkMapSocketServer
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import com.r3.corda.networkmanage.protocol.revocation.server.RevocationSocketServer
import com.r3.corda.networkmanage.shared.persistence.ApproveAllCertificateRevocationRequestStorage
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentCertificateRevocationListStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentCertificateSigningRequestStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNetworkMapStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNodeInfoStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapGlobalStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapStorage
import com.r3.corda.networkmanage.shared.utils.autoApprove
import com.r3.corda.networkmanage.shared.utils.scheduleRetryingTask
import com.r3.corda.networkmanage.shared.utils.validateCertificateRole
import com.r3.corda.networkmanage.tools.shell.InteractiveShell
import com.typesafe.config.Config
import io.netty.channel.ChannelFutureListener
import java.io.Closeable
import java.net.URLClassLoader
import java.time.Duration
import net.corda.core.internal.CertRole
import net.corda.core.schemas.MappedSchema
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.core.utilities.contextLogger
import net.corda.core.utilities.days
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.persistence.CordaPersistence
import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Owns every resource it starts. Call start() once after construction, read hostAndPort only
 * afterwards, and call close() to release everything, including the database opened by the
 * constructor.
 */
class NetworkManagementServer(private val config: NetworkManagementServerConfig,
                              private val cmdLineParams: DebugCmdLineOptions) : Closeable {
    companion object {
        internal val logger: Logger = contextLogger()
    }

    /**
     * Declared before database because configureDatabasePersistence appends to this list during
     * initialisation; swapping the two lines would touch an uninitialised list. The database is
     * therefore the first entry and, with the reversed run in close(), the last thing closed.
     */
    private val closeActions: MutableList<() -> Unit> = arrayListOf()
    /**
     * Initialising this field can throw IllegalArgumentException or a migration exception, so a
     * half-configured instance is never returned.
     */
    private val database = configureDatabasePersistence(config, cmdLineParams.ignoreMigration)

    val hostAndPort: NetworkHostAndPort
        get() = _hostAndPort

    /**
     * Set only at the end of start(); reading hostAndPort earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _hostAndPort: NetworkHostAndPort

    /**
     * Lazy so that only the storages a configured service touches are created, all sharing the one
     * database.
     */
    private val networkMapStorage by lazy { PersistentNetworkMapStorage(database) }
    private val nodeInfoStorage by lazy { PersistentNodeInfoStorage(database) }
    private val pnmStorage by lazy { PersistentPrivateNetworkMapStorage(database) }
    private val pnmGlobalStorage by lazy { PersistentPrivateNetworkMapGlobalStorage(database) }
    private val csrStorage by lazy { PersistentCertificateSigningRequestStorage(database) }
    private val crrStorage by lazy { PersistentCertificateRevocationRequestStorage(database) }
    private val crlStorage by lazy { PersistentCertificateRevocationListStorage(database) }
    /**
     * Shared with MonitoringWebService so the monitoring endpoint reports on this server.
     */
    private val serviceStatus = NetworkManagementServerStatus()

    fun start() {
        val services = getServices(config)
        // getServices drops services whose ignore flag is set, so this also fails when every
        // configured service was ignored.
        require(services.isNotEmpty()) { "No service created, please provide at least one service configuration." }
        val webServer = NetworkManagementWebServer(config.address, *services.toTypedArray(), MonitoringWebService(serviceStatus))
        webServer.start()
        // Registered after all the services' own resources, so the web server stops first and the
        // listeners and signers behind it stop later.
        closeActions += webServer::close
        _hostAndPort = webServer.hostAndPort
    }

    override fun close() {
        logger.info("Shutting down Network Management server...")
        // Reverse order tears resources down in the opposite order to creation, so dependants stop
        // before what they use. One failing action does not stop the remaining ones.
        closeActions.reversed().forEach {
            try {
                it.invoke()
            } catch (e: Exception) {
                logger.warn("Disregarding exception thrown during close.", e)
            }
        }
    }

    private fun getServices(managementConfig: NetworkManagementServerConfig): List<Any> {
        // mapNotNull turns null results from ignored services into omissions rather than entries.
        return managementConfig.serviceConfigs.mapNotNull { getService(it, managementConfig) }
    }

    /**
     * Used as an expression, this when must cover every ServiceConfig subtype, since it has no
     * else branch. The result is null only when a command-line ignore flag applies.
     */
    private fun getService(serviceConfig: ServiceConfig,
                           managementConfig: NetworkManagementServerConfig) = when (serviceConfig) {
        is DoormanConfig -> {
            if (cmdLineParams.ignoreDoormanConfig) {
                logger.info("Doorman configuration found but ignore flag set")
                null
            } else {
                getDoormanService(serviceConfig, managementConfig)
            }
        }
        is NetworkMapConfig -> {
            if (cmdLineParams.ignoreNetworkMapConfig) {
                logger.info("Network Map configuration found but ignore flag set")
                null
            } else {
                getNetworkMapService(serviceConfig, managementConfig)
            }
        }
        is CertificateRevocationConfig -> getRevocationServices(serviceConfig)
    }

    private fun getNetworkMapService(serviceConfig: NetworkMapConfig, managementConfig: NetworkManagementServerConfig): NetworkMapWebService {
        // Prefers the current parameters and falls back to the latest stored set, so a network map
        // can start before any parameters have been made current.
        val currentNetworkParameter = networkMapStorage.getCurrentNetworkParameters().run {
            this ?: networkMapStorage.getLatestNetworkParameters()
        }
        // Fails startup when neither a current nor a latest parameter set exists in storage.
        val currentParameters = requireNotNull(currentNetworkParameter?.networkParameters) {
            "No network parameters were found. Please upload initial network parameters before starting network map service.\n" +
                "Consult documentation on network parameters updating process"
        }

        logger.info("""Starting Network Map web service with minimum platform version
                |[${serviceConfig.versionInfoValidation.minimumPlatformVersion}],
                |newPKIOnly [${serviceConfig.versionInfoValidation.newPKIOnly}]
                |network parameters: $currentParameters,
                |and the EZM listening service on port: ${serviceConfig.ezmListener.port}""".trimMargin())

        // Client used to check node certificates against the revocation service
        val revocationClient: RevocationServiceClient? = if (serviceConfig.checkRevocation) {
            // With checkRevocation enabled, a revocation address is mandatory; the !! throws if it
            // is absent.
            with(serviceConfig.revocation!!) {
                val revClient = RevocationServiceClient(host, port, serviceConfig.buildSocketConfig(true))
                // A failed connection is only logged, and the network map still starts; the client
                // is still passed on to NodeInfoRetriever.
                revClient.connect()?.addListener(ChannelFutureListener { future ->
                    if (!future.isSuccess) logger.warn("Could not connect to the revocation service.", future.cause())
                })
                closeActions += revClient::close
                revClient
            }
        } else {
            null
        }
        // The socket listener serves network map data and node infos; node infos are checked
        // against revocation only when revocationClient is non-null.
        NetworkMapSocketServer(serviceConfig.ezmListener.port,
                networkMapStorage,
                NodeInfoRetriever(networkMapStorage, revocationClient),
                serviceConfig.buildSocketConfig()).let {
            it.start()
            closeActions += it::close
        }

        serviceConfig.localSigner?.let {
            val certificateStore = loadCertificateStoreAndValidate(it, CertRole.NETWORK_MAP, ServiceName.NETWORK_MAP)
            // A local signer without signInterval aborts startup here, before any signing task is
            // scheduled.
            val signInterval = requireNotNull(it.signInterval) { "`signInterval` cannot be null." }
            val networkMapSigner = NetworkMapSigner(StorageNetworkMapRepository(networkMapStorage),
                    getSignerForService(ServiceName.NETWORK_MAP, it, certificateStore),
                    LoggerFactory.getLogger("Signer"))
            // Repeatedly signs pending network maps using the signInterval and timeout from the
            // local signer config; closing the task stops the repetition.
            val retryingTask = scheduleRetryingTask("sign Network Map",
                    signInterval,
                    it.timeout) { networkMapSigner.signNetworkMaps() }
            closeActions += retryingTask::close
        }
        // InteractiveShell.started() keeps a second service from starting another shell in the
        // same process.
        if (shouldStartShell(managementConfig)) {
            logger.info("starting shell")
            val shellCommands = NetworkMapShellCommandsImpl(networkMapStorage,
                    nodeInfoStorage,
                    { close() })
            // The empty URLClassLoader adds no classes of its own and defers to this class's
            // loader.
            InteractiveShell.startShell(managementConfig.shell, shellCommands, URLClassLoader(emptyArray(), javaClass.classLoader), NetworkMapShellCommands::class.java)
            managementConfig.shell.sshdPort?.let { port ->
                consoleLogger.info("Binding Shell SSHD server on port $port")
            }
            closeActions += InteractiveShell::shutdownShell
        }

        // Auto-enrolment needs a doorman address; requireNotNull fails startup if it is missing. A
        // failed connect is only logged.
        val client: DoormanServiceClient? = if (serviceConfig.privateNetworkAutoEnrolment) {
            val doormanServiceConfig = requireNotNull(serviceConfig.doorman) { "Doorman location must be configured" }
            val service = DoormanServiceClient(doormanServiceConfig.host,
                    doormanServiceConfig.port,
                    serviceConfig.buildSocketConfig(true))
            service.connect()?.addListener(ChannelFutureListener { future ->
                if (!future.isSuccess) logger.warn("Could not connect to the doorman service.", future.cause())
            })
            closeActions.add(service::close)
            service
        } else {
            null
        }
        // With a null client, NodeInfoPublisher still receives the private network map and node
        // info storages.
        val nodeInfoPublisher = NodeInfoPublisher(pnmStorage, nodeInfoStorage, client)
        return NetworkMapWebService(nodeInfoStorage, networkMapStorage, serviceConfig, nodeInfoPublisher)
    }

    private fun getDoormanService(serviceConfig: DoormanConfig, managementConfig: NetworkManagementServerConfig): RegistrationWebService {
        logger.info("Starting Doorman web service with minimum platform version [${serviceConfig.versionInfoValidation.minimumPlatformVersion}] and newPKIOnly [${serviceConfig.versionInfoValidation.newPKIOnly}].")
        // This local val shadows the lazy field, so every later use in this method, including the
        // socket server and shell, sees the auto-approving wrapper when approveAll is set.
        val csrStorage: CertificateSigningRequestStorage = this.csrStorage.let {
            if (serviceConfig.approveAll) it.autoApprove() else it
        }
        DoormanSocketServer(serviceConfig.ezmListener.port,
                pnmGlobalStorage,
                csrStorage,
                serviceConfig.buildSocketConfig()).let {
            logger.info("Starting Doorman socket server on port ${serviceConfig.ezmListener.port}.")
            it.start()
            closeActions += it::close
        }

        // The plugin class must implement CsrWorkflowPlugin. A CRR plugin configured here passes
        // createWorkFlowPlugin and then fails this cast with ClassCastException.
        val workflowPlugin = serviceConfig.workflow?.let { workflowConfig ->
            createWorkFlowPlugin(workflowConfig, ServiceName.DOORMAN) as CsrWorkflowPlugin
        } ?: run {
            logger.warn("Certificate signing request service is running without any workflow plugin.")
            null
        }

        // updateInterval is given as both arguments of startProcessorDemon; close is registered
        // before the demon starts, so a failing start is still cleaned up.
        val workflow = InternalCsrWorkflow(csrStorage, workflowPlugin).also {
            closeActions += it::close
            it.startProcessorDemon(serviceConfig.updateInterval, serviceConfig.updateInterval)
        }

        serviceConfig.localSigner?.let {
            val certificateStore = loadCertificateStoreAndValidate(it, CertRole.DOORMAN_CA, ServiceName.DOORMAN)
            val signInterval = requireNotNull(it.signInterval) { "`signInterval` cannot be null." }
            // Certificates issued by this signer are given a duration of 3650 days, roughly ten
            // years. crlDistributionUrl may be null here, unlike the revocation signer.
            val csrCertificateSigner = CertificateSigningRequestSigner(
                    repository = StorageCertificateSigningRequestRepository(csrStorage),
                    crlDistributionPoint = it.crlDistributionUrl,
                    duration = 3650.days,
                    signer = getSignerForService(ServiceName.DOORMAN, it, certificateStore),
                    logger = LoggerFactory.getLogger("Signer"))
            val retryingTask = scheduleRetryingTask("sign CSRs",
                    signInterval,
                    it.timeout) { csrCertificateSigner.signCertificateSigningRequests() }
            closeActions += retryingTask::close
        }

        if (shouldStartShell(managementConfig)) {
            // Unlike the network map shell, this one is given only the CSR storage, which may be
            // the auto-approving wrapper.
            val shellCommands = DoormanShellCommandsImpl(csrStorage, { close() })
            InteractiveShell.startShell(managementConfig.shell, shellCommands, URLClassLoader(emptyArray(), javaClass.classLoader), DoormanShellCommands::class.java)
            managementConfig.shell.sshdPort?.let { port ->
                consoleLogger.info("Binding Shell SSHD server on port $port")
            }
            closeActions += InteractiveShell::shutdownShell
        }

        // The registration web service takes the CSR workflow and the global private network map
        // storage also used by the socket server.
        return RegistrationWebService(workflow, pnmGlobalStorage, serviceConfig)
    }

    private fun getRevocationServices(config: CertificateRevocationConfig): CertificateRevocationWebService {
        logger.info("Starting Revocation web service.")
        // As in the doorman, this local val shadows the lazy field, so the workflow and the socket
        // server both see the approve-all wrapper when approveAll is set.
        val crrStorage: CertificateRevocationRequestStorage = this.crrStorage.let {
            if (config.approveAll) ApproveAllCertificateRevocationRequestStorage(it) else it
        }
        // The plugin must implement CrrWorkflowPlugin, otherwise the cast throws
        // ClassCastException.
        val workflowPlugin = config.workflow?.let { workflowConfig ->
            createWorkFlowPlugin(workflowConfig, ServiceName.REVOCATION) as CrrWorkflowPlugin
        } ?: run {
            logger.warn("Certificate revocation service is running without any workflow plugin.")
            null
        }
        val workflow = InternalCrrWorkflow(crrStorage, workflowPlugin).also {
            closeActions += it::close
            // crlCacheTimeout serves as both arguments of startProcessorDemon and later as the web
            // service cache duration.
            it.startProcessorDemon(config.crlCacheTimeout, config.crlCacheTimeout)
        }

        val socketConfig = config.buildSocketConfig()
        logger.info("Starting revocation service ezm listener, port: ${config.ezmListener.port} sslEnabled: (${if (socketConfig.sslConfig == null) "false" else "true"}")
        // This listener is built from the non-client socket config, while the client below uses
        // buildSocketConfig(true).
        RevocationSocketServer(config.ezmListener.port, crlStorage, crrStorage, socketConfig)
                .let {
                    it.start()
                    closeActions += it::close
                }

        config.localSigner?.let {
            // A null role skips certificate role validation; the store and password settings are
            // still required.
            val certificateStore = loadCertificateStoreAndValidate(it, null, ServiceName.REVOCATION)
            val signInterval = requireNotNull(it.signInterval) { "`signInterval` cannot be null." }
            // Unlike the doorman signer, the revocation signer cannot run without a distribution
            // URL.
            val crlDistributionUrl = requireNotNull(it.crlDistributionUrl) { "`crlDistributionUrl` cannot be null." }
            // signInterval is read as milliseconds: 60000 becomes a one-minute Duration given to
            // the CRL signer.
            val crlCertificateSigner = CertificateRevocationListSigner(
                    StorageCertificateRevocationListRepository(crlStorage),
                    Duration.ofMillis(signInterval),
                    crlDistributionUrl,
                    getSignerForService(ServiceName.REVOCATION, it, certificateStore),
                    LoggerFactory.getLogger("Signer"))
            logger.info("Revocation client: ${config.ezmListener.port}")
            // The signing task reaches this service's own listener over a socket on localhost at
            // the ezm port started above.
            val revocationClient = RevocationServiceClient("localhost", config.ezmListener.port, config.buildSocketConfig(true))
            // The returned connection future is not awaited or checked here.
            revocationClient.connect()
            closeActions += revocationClient::close
            // Unlike the other signers, the work is passed as a RevocationListSigningTask holding
            // the client and the signer, rather than as a lambda.
            val retryingTask = scheduleRetryingTask("sign CRRs",
                    signInterval,
                    it.timeout, RevocationListSigningTask(revocationClient, crlCertificateSigner))
            closeActions += retryingTask::close
        }

        // Keys are the upper-cased file name up to the first dot: "root.crl" gives "ROOT", and
        // "sub.ca.crl" gives "SUB". Files that map to the same key collapse, and toMap keeps the
        // later file.
        val crls = config.crlFiles.map {
            val file = it.toFile()
            val fileName = file.name
            // Any name not ending in ".crl" stops startup with IllegalArgumentException.
            if (!fileName.endsWith(".crl")) {
                throw IllegalArgumentException("The CRL file name must be of the `*.crl` format, where everything denoted by * will be used as the issuer key.")
            }
            val crlIssuer = fileName.substringBefore(".").toUpperCase()
            crlIssuer to FileUtils.readFileToByteArray(file)
        }.toMap()
        // Static CRLs read from files are handed over as bytes next to the stored CRLs.
        return CertificateRevocationWebService(crlStorage, crls, workflow, Duration.ofMillis(config.crlCacheTimeout))
    }

    /**
     * Both store settings must be present before the store is loaded. A load failure first closes
     * everything started so far, then rethrows as IllegalArgumentException with the original
     * cause.
     */
    private fun loadCertificateStoreAndValidate(localSignerConfig: LocalSignerConfig, expectedRole: CertRole?, serviceName: ServiceName): X509KeyStore {
        require(config.certificatesStoreFile != null) { "Top level configuration 'certificatesStoreFile' must be set when using local signer for ${serviceName.description}." }
        require(config.certificatesStorePassword != null) { "Top level configuration 'certificatesStorePassword' must be set when using local signer for ${serviceName.description}." }

        val certificateStore = try {
            config.loadCertificatesStore()
        } catch (e: Exception) {
            close()
            throw IllegalArgumentException("Failed to load certificates store. Please check your configuration: ${e.message}", e)
        }
        // Checks the certificate stored under the signer's keyAlias against the role this service
        // expects.
        expectedRole?.let { certificateStore.getCertificate(localSignerConfig.keyAlias).validateCertificateRole(it, serviceName.description) }
        return certificateStore
    }

    /**
     * Builds the plugin reflectively from its Kotlin class. Any failure is rewrapped as
     * IllegalArgumentException: no constructor taking Config first (NoSuchElementException from
     * first), a constructor that throws, or an object that is not a WorkflowPlugin.
     */
    private fun createWorkFlowPlugin(config: WorkflowConfig, serviceName: ServiceName): WorkflowPlugin<out WorkflowRequestData> {
        return try {
            // Picks the constructor whose first parameter is the plugin's Config
            val constructor = config.pluginClass.constructors.first {
                // Only the first parameter is inspected, so a constructor with further parameters
                // would be chosen too and then fail in call() with a single argument.
                it.parameters.firstOrNull()?.type?.classifier == Config::class
            }
            constructor.call(config.config).also {
                logger.info("${serviceName.description} is running with '${config.pluginClass.simpleName}' workflow plugin.")
            } as WorkflowPlugin<out WorkflowRequestData>
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to load workflow plugin for ${serviceName.description}. Please check your configuration", e)
        }
    }

    /**
     * Like loadCertificateStoreAndValidate, this closes the already started resources before
     * rethrowing, so a bad signer config leaves no listeners running.
     */
    private fun getSignerForService(serviceName: ServiceName, config: LocalSignerConfig, certificatesStore: X509KeyStore): Signer {
        return try {
            getSigner(config, certificatesStore)
        } catch (e: Exception) {
            close()
            throw IllegalArgumentException("Exception creating local signer whilst initialising ${serviceName.description}: ${e.message}", e)
        }
    }

    /**
     * description is used only in log and error messages.
     */
    private enum class ServiceName(val description: String) {
        DOORMAN("Doorman Service"),
        NETWORK_MAP("Network Map Service"),
        REVOCATION("Revocation Service")
    }

    /**
     * Both an enabled shell configuration and a shell not yet started in this process are
     * required.
     */
    private fun shouldStartShell(config: NetworkManagementServerConfig): Boolean =
            shouldInitialiseShell(config) && !InteractiveShell.started()

    /**
     * Schemas come from which service configs are present. Network map plus doorman yields two
     * schemas and fails the second require. Doorman plus revocation both add DoormanSchemaV1, the
     * linked set keeps one copy, and startup passes.
     */
    private fun configureDatabasePersistence(config: NetworkManagementServerConfig, ignoreMigration: Boolean): CordaPersistence {
        val schemas = linkedSetOf<MappedSchema>()
        config.networkMap?.let { schemas.add(NetworkManagementSchemaServices.NetworkMapSchemaV1) }
        config.doorman?.let { schemas.add(NetworkManagementSchemaServices.DoormanSchemaV1) }
        config.revocation?.let { schemas.add(NetworkManagementSchemaServices.DoormanSchemaV1) }
        require(schemas.isNotEmpty()) { "At least one service (Network Map, Doorman or Revocation) must be configured" }
        require(schemas.size == 1) { "The Network Map service cannot be run at the same time as the Doorman. Please run with separate JARs" }

        // Any database setup failure is rewrapped with upgrade guidance; nothing has been opened
        // that needs closing yet.
        val database = try {
            configureDatabase(config.dataSourceProperties, config.database, schemas)
        } catch (e: Exception) {
            throw IllegalArgumentException("\n" +
                    "Could not configure database: ${e.message}.\n\n" +
                    "**************************************************************************\n" +
                    "*                                                                        *\n" +
                    "*  If you're upgrading a 0.2.X Network Map or Doorman service then you   *\n" +
                    "*  will need to migrate existing data to the new schema. Please see the  *\n" +
                    "*  upgrade notes in the docs at [docs.netman.r3.com/upgrade-notes.html]  *\n" +
                    "*                                                                        *\n" +
                    "**************************************************************************")
        }

        // The single schema picks the migration type. Because the database is not yet in
        // closeActions, it must be closed here on failure before rethrowing.
        try {
            MigrationManager(migrationTypeFromSchema(schemas.first()), database).validate(ignoreMigration)
        } catch (e: Exception) {
            database.close()
            throw e
        }
        // Added only after validation succeeds, so the database is never closed twice.
        closeActions.add(database::close)
        return database
    }

    /**
     * Only the two network management schema objects are recognised; any other schema throws
     * MigrationException.
     */
    private fun migrationTypeFromSchema(schema: MappedSchema): MigrationType {
        return when (schema) {
            is NetworkManagementSchemaServices.NetworkMapSchemaV1 -> MigrationType.NETWORK_MAP
            is NetworkManagementSchemaServices.DoormanSchemaV1 -> MigrationType.DOORMAN
            else -> throw MigrationException("Unrecognised schema type: $schema.")
        }
    }
}
