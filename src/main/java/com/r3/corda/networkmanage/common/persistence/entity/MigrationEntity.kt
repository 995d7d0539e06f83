package com.r3.corda.networkmanage.common.persistence.entity

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/**
 * The data migration version of one service type (a MigrationType name).
 */
@Entity
@Table(name = "migration")
class MigrationEntity(
        @Id
        @Column(name = "migration_type", length = 32)
        var type: String = "",

        @Column(name = "migration_version", length = 32, nullable = false)
        var version: String = ""
)
