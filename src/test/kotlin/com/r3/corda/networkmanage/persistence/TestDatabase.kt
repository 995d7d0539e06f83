/*
 * Builds a CordaPersistence over an H2 in-memory database named by a random UUID, so each call
 * gets a separate database holding only the given schema's tables.
 */
package com.r3.corda.networkmanage.persistence

import com.r3.corda.networkmanage.common.persistence.configureDatabase
import net.corda.core.schemas.MappedSchema
import net.corda.nodeapi.internal.persistence.CordaPersistence
import java.util.Properties
import java.util.UUID

/** A fresh in-memory H2 database with [schema]'s tables. */
fun testDatabase(schema: MappedSchema): CordaPersistence = configureDatabase(Properties().apply {
    setProperty("dataSourceClassName", "org.h2.jdbcx.JdbcDataSource")
    // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes.
    setProperty("dataSource.url", "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
}, schemas = setOf(schema))
