/*
 * Declares the two mapped schemas, each at version 1 and both tied to this object's class. One
 * lists the doorman entities: signing requests, revocation requests, revocation lists and global
 * private networks. The other lists the network-map entities: node infos, parameters, parameter
 * updates, maps and private networks. MigrationEntity appears in both, so each database can record
 * its own migration version.
 */
package com.r3.corda.networkmanage.shared.persistence

import com.r3.corda.networkmanage.common.persistence.entity.MigrationEntity
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateRevocationListEntity
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateRevocationRequestEntity
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateSigningRequestEntity
import com.r3.corda.networkmanage.common.persistence.entity.doorman.PrivateNetworkGlobalEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkMapEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkParametersEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NodeInfoEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.ParametersUpdateEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.PrivateNetworkEntity
import net.corda.core.schemas.MappedSchema

/**
 * The two database schemas; revocation uses the doorman one.
 */
object NetworkManagementSchemaServices {
    /**
     * These entities live in the doorman database, and the revocation stores read and write the
     * request and list entities in it.
     */
    object DoormanSchemaV1 : MappedSchema(NetworkManagementSchemaServices::class.java, 1, listOf(
            MigrationEntity::class.java,
            PrivateNetworkGlobalEntity::class.java,
            CertificateSigningRequestEntity::class.java,
            CertificateRevocationRequestEntity::class.java,
            CertificateRevocationListEntity::class.java))

    /**
     * These entities live in the network-map database and back the node-info and network-map
     * stores.
     */
    object NetworkMapSchemaV1 : MappedSchema(NetworkManagementSchemaServices::class.java, 1, listOf(
            MigrationEntity::class.java,
            PrivateNetworkEntity::class.java,
            NodeInfoEntity::class.java,
            NetworkParametersEntity::class.java,
            ParametersUpdateEntity::class.java,
            NetworkMapEntity::class.java))
}
