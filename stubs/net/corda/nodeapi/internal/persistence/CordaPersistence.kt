// Stand-in for the platform's CordaPersistence (not available): a Hibernate ORM SessionFactory over the given data source, one session and transaction per outermost transaction call.
package net.corda.nodeapi.internal.persistence

import net.corda.core.schemas.MappedSchema
import org.hibernate.SessionFactory
import javax.sql.DataSource

class CordaPersistence(@Suppress("UNUSED_PARAMETER") databaseConfig: DatabaseConfig,
                       private val schemas: Set<MappedSchema>,
                       @Suppress("UNUSED_PARAMETER") cacheFactory: NamedCacheFactory) : AutoCloseable {
    private var sessionFactory: SessionFactory? = null
    private var dataSource: DataSource? = null
    private val current = ThreadLocal<DatabaseTransaction>()

    fun start(dataSource: DataSource, @Suppress("UNUSED_PARAMETER") jdbcUrl: String) {
        sessionFactory = buildMetadata(schemas, dataSource).buildSessionFactory()
        this.dataSource = dataSource
    }

    /** Commits when [statement] returns, rolls back when it throws; a nested call joins the current transaction. */
    fun <T> transaction(statement: DatabaseTransaction.() -> T): T {
        current.get()?.let { return it.statement() }
        val factory = checkNotNull(sessionFactory) { "Persistence not started" }
        factory.openSession().use { session ->
            val tx = session.beginTransaction()
            val transaction = DatabaseTransaction(session)
            current.set(transaction)
            try {
                val result = transaction.statement()
                tx.commit()
                return result
            } catch (e: Throwable) {
                try {
                    if (tx.isActive) tx.rollback()
                } catch (rollbackFailure: Exception) {
                    e.addSuppressed(rollbackFailure)
                }
                throw e
            } finally {
                current.remove()
            }
        }
    }

    override fun close() {
        sessionFactory?.close()
        (dataSource as? AutoCloseable)?.close()
    }
}
