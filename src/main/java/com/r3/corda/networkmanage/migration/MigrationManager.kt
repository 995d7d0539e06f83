/*
 * Checks that the migration version stored in the database for one service type matches the
 * version this code expects, and throws MigrationException otherwise unless told to overwrite it.
 * The secondary constructor builds the CordaPersistence from properties, config and a single
 * schema. That persistence is wrapped in PersistentMigrationStorage. validate reads the stored
 * version through it, and markAsCurrent writes the expected one back.
 */
package com.r3.corda.networkmanage.migration

import com.r3.corda.networkmanage.common.migration.MigrationException
import com.r3.corda.networkmanage.common.migration.MigrationType
import com.r3.corda.networkmanage.common.persistence.configureDatabase
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentMigrationStorage
import net.corda.core.schemas.MappedSchema
import net.corda.core.utilities.contextLogger
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import org.slf4j.Logger
import java.util.Properties

class MigrationManager(private val type: MigrationType, database: CordaPersistence) {

    constructor(type: MigrationType,
                databaseSourceProperties: Properties,
                databaseConfig: DatabaseConfig, schema: MappedSchema) : this(type, configureDatabase(databaseSourceProperties, databaseConfig, setOf(schema)))

    private val migrationStorage = PersistentMigrationStorage(database)

    /**
     * The when is used as a value with no else branch, so it must cover every MigrationType; both
     * types currently expect "0.3".
     */
    private val currentVersion = when (type) {
        MigrationType.NETWORK_MAP -> "0.3"
        MigrationType.DOORMAN -> "0.3"
    }

    companion object {
        val logger: Logger = contextLogger()
    }

    @Throws(MigrationException::class)
    fun validate(ignoreAndUpdateVersion: Boolean) {
        val storedVersion = migrationStorage.getMigrationVersion(type)
        logger.info("Current migration status: DB Version: $storedVersion, Expected Version: $currentVersion")
        // Only the stored value is upper-cased, so currentVersion must be written in its
        // upper-case form to ever match. A null stored version also counts as a mismatch. For
        // example, a stored "0.2" against the expected "0.3" goes on to throw unless the flag is
        // set.
        if (storedVersion?.toUpperCase() != currentVersion) {
            if (!ignoreAndUpdateVersion) {
                if (storedVersion == null) {
                    throw MigrationException("""Error while checking for migration version:
                    | This is a fresh deployment of the ${type.name} service and the data migrations haven't been
                    | executed. If it is intended to execute the service on the fresh deployment please execute it with the flag
                    | --ignore-migration. See the relevant documentation on the migration process for more details.""".trimMargin())
                } else {
                    throw MigrationException("""Error while checking for the migration version:
                        |Service type: ${type.name}. Database version is $storedVersion, Expected version: $currentVersion.
                        |The migrations need to be executed. See the relevant documentation on
                        |the migration process for more details:
                        |docs.networkmanager.example/tool-migration.html""".trimMargin())
                }
            } else {
                // With the flag, any mismatch, including a missing version, is overwritten with
                // currentVersion, so later validate calls pass without the flag.
                markAsCurrent()
            }
        }
    }

    private fun markAsCurrent() {
        migrationStorage.setMigrationVersion(type, currentVersion)
    }
}
