// Stand-in for the platform's DatabaseTransaction (not available): the Hibernate session of one CordaPersistence.transaction call.
package net.corda.nodeapi.internal.persistence

import org.hibernate.Session

class DatabaseTransaction(val session: Session)
