package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.api.model.RejectionReason
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import org.hibernate.Session
import java.util.Properties
import java.util.regex.Pattern
import javax.persistence.LockModeType
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import net.corda.nodeapi.internal.persistence.SchemaMigration
import net.corda.core.schemas.MappedSchema

fun parseRejectionReason(rejectionReason: String?, allReasons: Array<RejectionReason>): RejectionReason {
    return if (rejectionReason != null) {
        try {
            // Uses the first signed integer in the text as an ordinal, e.g. "code 2" gives
            // allReasons[2]; a text with no number, or a number too large for Int, gives UNKNOWN.
            val ordinal = Pattern.compile("-?\\d+").matcher(rejectionReason).run {
                find()
                group()
            }.toInt()
            // Negative or past-the-end ordinals map to UNKNOWN instead of throwing.
            if (ordinal >= 0 && ordinal < allReasons.size) {
                allReasons[ordinal]
            } else {
                RejectionReason.UNKNOWN
            }
        } catch (e: NumberFormatException) {
            RejectionReason.UNKNOWN
        } catch (e: IllegalStateException) {
            RejectionReason.UNKNOWN
        }
    } else {
        RejectionReason.UNKNOWN
    }
}

/**
 * Get all entities and lock read set in the database.
 */
private inline fun <reified T> Session.getAllEntities(batchSize: Int, offset: Int = 0): List<T> {
    val query = criteriaBuilder.createQuery(T::class.java).run {
        from(T::class.java).run {
            select(this)
        }
    }
    // Returned rows stay write-locked until the transaction ends; offset and batchSize page
    // through the table.
    return createQuery(query).setLockMode(LockModeType.PESSIMISTIC_WRITE)
            .setFirstResult(offset)
            .setMaxResults(batchSize)
            .resultList
}

fun <T> Session.isEmpty(clazz: Class<T>): Boolean {
    val query = criteriaBuilder.createQuery(clazz).run {
        from(clazz).run {
            select(this)
        }
    }
    // Loads and write-locks every row only to test for emptiness, so concurrent writers wait until
    // this transaction ends.
    return createQuery(query)
            .setLockMode(LockModeType.PESSIMISTIC_WRITE)
            .resultList.isEmpty()
}

/**
 * @param dataSourceProperties A [Properties] object containing the list of properties to be set on the [HikariConfig]
 * class. Ensure that the properties correspond to those accepted by [HikariConfig].
 */
fun configureDatabase(dataSourceProperties: Properties,
                      databaseConfig: DatabaseConfig = DatabaseConfig(),
                      schemas: Set<MappedSchema>): CordaPersistence {
    val config = HikariConfig(dataSourceProperties)
    val dataSource = HikariDataSource(config)
    // Migration runs first so the schemas' tables exist before persistence starts using the data
    // source.
    SchemaMigration(schemas, dataSource, databaseConfig, currentDirectory = null).nodeStartup(false, false)
    val persistence = CordaPersistence(databaseConfig, schemas, NetworkServicesNamedCacheFactory())
    persistence.start(dataSource, config.dataSourceProperties.getProperty("url", ""))
    return persistence
}
