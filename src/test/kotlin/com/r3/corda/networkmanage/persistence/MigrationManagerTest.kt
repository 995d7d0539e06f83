/*
 * Checks the stored-version gate of MigrationManager.validate on a fresh in-memory database per
 * test. With false, it throws MigrationException when no version is stored or an unexpected one
 * is. After validate(true) has run once, validate(false) passes, so the true call leaves the
 * database in an accepted state. Each database is closed by use.
 */
package com.r3.corda.networkmanage.persistence

import com.r3.corda.networkmanage.common.migration.MigrationException
import com.r3.corda.networkmanage.common.migration.MigrationType
import com.r3.corda.networkmanage.migration.MigrationManager
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices.DoormanSchemaV1
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices.NetworkMapSchemaV1
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentMigrationStorage
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MigrationManagerTest {
    @Test
    fun `fresh database is refused without the ignore flag and accepted after validate(true)`() {
        testDatabase(DoormanSchemaV1).use {
            val manager = MigrationManager(MigrationType.DOORMAN, it)
            assertThrows<MigrationException> { manager.validate(false) }
            // Must run before the second validate(false); without it that call throws as the first
            // did.
            manager.validate(true)
            manager.validate(false)
        }
    }

    @Test
    fun `wrong stored version is refused and accepted after validate(true)`() {
        testDatabase(NetworkMapSchemaV1).use {
            // Stores "0.2" for NETWORK_MAP, which the manager must treat as the wrong version.
            PersistentMigrationStorage(it).setMigrationVersion(MigrationType.NETWORK_MAP, "0.2")
            val manager = MigrationManager(MigrationType.NETWORK_MAP, it)
            assertThrows<MigrationException> { manager.validate(false) }
            manager.validate(true)
            manager.validate(false)
        }
    }
}
