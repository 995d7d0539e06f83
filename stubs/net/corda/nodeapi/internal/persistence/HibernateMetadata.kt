// Stand-in helper for the platform's persistence layer (not available): Hibernate ORM metadata for the schemas' entities over a data source.
package net.corda.nodeapi.internal.persistence

import net.corda.core.schemas.MappedSchema
import org.hibernate.boot.Metadata
import org.hibernate.boot.MetadataSources
import org.hibernate.boot.registry.StandardServiceRegistryBuilder
import org.hibernate.cfg.AvailableSettings
import javax.sql.DataSource

internal fun buildMetadata(schemas: Set<MappedSchema>, dataSource: DataSource): Metadata {
    val registry = StandardServiceRegistryBuilder()
            .applySetting(AvailableSettings.DATASOURCE, dataSource)
            .build()
    val sources = MetadataSources(registry)
    schemas.flatMap { it.mappedTypes }.toSet().forEach { sources.addAnnotatedClass(it) }
    return sources.buildMetadata()
}
