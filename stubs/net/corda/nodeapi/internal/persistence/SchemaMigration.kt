// Stand-in for the platform's SchemaMigration (not available): creates or updates the tables of the schemas' entities with Hibernate's schema update.
package net.corda.nodeapi.internal.persistence

import net.corda.core.schemas.MappedSchema
import org.hibernate.tool.hbm2ddl.SchemaUpdate
import org.hibernate.tool.schema.TargetType
import java.nio.file.Path
import java.util.EnumSet
import javax.sql.DataSource

class SchemaMigration(private val schemas: Set<MappedSchema>,
                      private val dataSource: DataSource,
                      @Suppress("UNUSED_PARAMETER") databaseConfig: DatabaseConfig,
                      @Suppress("UNUSED_PARAMETER") currentDirectory: Path? = null) {
    /** Both flags are accepted for the callers' sake; the update runs either way. */
    fun nodeStartup(@Suppress("UNUSED_PARAMETER") existingCheckpoints: Boolean, @Suppress("UNUSED_PARAMETER") isH2Database: Boolean) {
        val metadata = buildMetadata(schemas, dataSource)
        SchemaUpdate().setHaltOnError(true).execute(EnumSet.of(TargetType.DATABASE), metadata)
    }
}
