/*
 * Records one version string per migration type, keyed by the type's enum name. Reading a type
 * that was never recorded returns null.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.common.migration.MigrationType
import com.r3.corda.networkmanage.common.persistence.MigrationStorage
import com.r3.corda.networkmanage.common.persistence.entity.MigrationEntity
import net.corda.nodeapi.internal.persistence.CordaPersistence

class PersistentMigrationStorage(private val database: CordaPersistence) : MigrationStorage {
    override fun getMigrationVersion(type: MigrationType): String? = database.transaction {
        session.find(MigrationEntity::class.java, type.name)?.version
    }

    override fun setMigrationVersion(type: MigrationType, version: String) = database.transaction {
        // merge inserts or overwrites the row for this type, so setting a version twice keeps only
        // the last one.
        session.merge(MigrationEntity(type.name, version))
        Unit
    }
}
