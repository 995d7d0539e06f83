/*
 * Fixes the generic workflow to String ids, CertificateRevocationRequest inputs and
 * CertificateRevocationRequestData results.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import net.corda.nodeapi.internal.network.CertificateRevocationRequest

interface CrrWorkflow : Workflow<String, CertificateRevocationRequest, CertificateRevocationRequestData>
