/*
 * Provides a base for copying data from a legacy database schema into a new, empty target schema.
 * Subclasses supply the migration type, both mapped schemas and the migrate step. The run method
 * first checks that every target table except the migration record table is empty, then calls
 * migrate. The legacy and target persistence instances are created lazily, each from its own data
 * source properties and database config. Helpers read legacy entities in fixed-size pages by
 * offset and save transformed copies in separate target transactions.
 */
package com.r3.corda.networkmanage.common.migration

import com.r3.corda.networkmanage.common.persistence.NetworkServicesNamedCacheFactory
import com.r3.corda.networkmanage.common.persistence.configureDatabase
import com.r3.corda.networkmanage.common.persistence.entity.MigrationEntity
import com.r3.corda.networkmanage.common.persistence.isEmpty
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import javax.persistence.LockModeType
import net.corda.core.schemas.MappedSchema
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import net.corda.nodeapi.internal.persistence.DatabaseTransaction
import java.util.Properties

abstract class Migration(legacyDataSourceProperties: Properties, legacyDatabaseConfig: DatabaseConfig, targetDataSourceProperties: Properties, targetDatabaseConfig: DatabaseConfig) {

    abstract val type: MigrationType

    abstract val legacySchema: MappedSchema

    abstract val targetSchema: MappedSchema

    /**
     * Built on first access, so no legacy connection is opened until something reads it; it is
     * started through configureLegacyDatabase rather than configureDatabase.
     */
    protected val legacyPersistence by lazy {
        consoleLogger.info("Configuring legacy schema: $legacySchema")
        configureLegacyDatabase(legacyDataSourceProperties, legacyDatabaseConfig, setOf(legacySchema))
    }

    protected val targetPersistence by lazy {
        consoleLogger.info("Configuring target schema: $targetSchema")
        configureDatabase(targetDataSourceProperties, targetDatabaseConfig, setOf(targetSchema))
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 100
    }

    /**
     * The emptiness check runs before migrate, so data is only written once the target tables are
     * confirmed empty.
     */
    fun run() {
        checkTargetSchemaEmpty()
        consoleLogger.info("Target schema validation: All tables are empty!")
        migrate()
    }

    protected abstract fun migrate()

    /**
     * Any failure inside the check, whether the require message or a database error, is rethrown
     * as MigrationException carrying only the original message.
     */
    private fun checkTargetSchemaEmpty() = try {
        targetPersistence.transaction {
            // MigrationEntity is exempt from the check, so its table may already hold rows.
            targetSchema.mappedTypes.forEach { entityClass ->
                require(session.isEmpty(entityClass) || entityClass == MigrationEntity::class.java) {
                    """The table ${entityClass.name} in the new schema is not empty.
                            |Please ensure you are migrating data to a new DB""".trimMargin()
                }
            }
        }
    } catch (e: Exception) {
        throw MigrationException(e.message)
    }

    /**
     * Pages through every legacy entity of type T and transforms each one inside the target
     * transaction, so the transform can use that transaction, then saves the results.
     */
    private inline fun <reified T> copyAndTransformAllEntities(noinline transform: (T, DatabaseTransaction) -> Any?) {
        var offset = 0
        consoleLogger.info("Running migration...")
        var legacyEntities = legacyPersistence.transaction {
            getEntities<T>(offset = offset)
        }
        while (legacyEntities.isNotEmpty()) {
            consoleLogger.info("Processing ${legacyEntities.size} legacy entities.")
            // Each batch runs in its own target transaction, so a failure in a later batch does
            // not undo batches already saved.
            targetPersistence.transaction {
                // Transform all entities first, then save them
                val transformedEntities = legacyEntities.map { transform(it, this) }
                transformedEntities.forEach { session.save(it) }
            }
            // The offset advances by the number of rows actually read. For example, with 250 rows,
            // reads at 0, 100 and 200 return 100, 100 and 50; the read at 250 returns nothing and
            // the loop stops.
            offset += legacyEntities.size
            legacyEntities = legacyPersistence.transaction {
                this.getEntities<T>(offset = offset)
            }
        }
    }

    /**
     * Builds a criteria query that selects all rows of T with a pessimistic write lock, returning
     * at most max rows starting at offset.
     */
    private inline fun <reified T> DatabaseTransaction.getEntities(max: Int = DEFAULT_BATCH_SIZE, offset: Int = 0): List<T> {
        val query = session.criteriaBuilder
                .run { createQuery(T::class.java).run { select(from(T::class.java)) } }
                .let { session.createQuery(it) }
                .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                .setFirstResult(offset)
                .setMaxResults(max)
        return query.resultList
    }

    private inline fun <reified T> DatabaseTransaction.find(id: Any): T? {
        return session.find(T::class.java, id)
    }


    private inline fun <reified T> DatabaseTransaction.saveAll(collection: List<T>) {
        for (entity in collection) {
            session.save(entity)
        }
    }

    /**
     * Creates a Hikari pool from the raw properties and starts CordaPersistence over it with the
     * given schemas.
     */
    private fun configureLegacyDatabase(
            dataSourceProperties: Properties,
            databaseConfig: DatabaseConfig = DatabaseConfig(),
            schemas: Set<MappedSchema>): CordaPersistence {
        val config = HikariConfig(dataSourceProperties)
        val dataSource = HikariDataSource(config)
        val persistence = CordaPersistence(databaseConfig, schemas, NetworkServicesNamedCacheFactory())
        persistence.start(dataSource, config.dataSourceProperties.getProperty("url", ""))
        return persistence
    }
}
