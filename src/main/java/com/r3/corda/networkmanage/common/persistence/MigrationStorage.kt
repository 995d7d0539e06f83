package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.common.migration.MigrationType

/**
 * The data migration version stored per service type.
 */
interface MigrationStorage {
    fun getMigrationVersion(type: MigrationType): String?
    fun setMigrationVersion(type: MigrationType, version: String)
}
