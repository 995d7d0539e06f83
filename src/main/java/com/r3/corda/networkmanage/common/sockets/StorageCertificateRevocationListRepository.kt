package com.r3.corda.networkmanage.common.sockets

import com.r3.corda.networkmanage.common.persistence.CertificateRevocationListStorage

/**
 * The CRLs the CRL signer reads and stores, backed by the storage.
 */
class StorageCertificateRevocationListRepository(private val crlStorage: CertificateRevocationListStorage)
