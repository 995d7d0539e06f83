/*
 * Specialises the workflow plugin to certificate revocation request data.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData

interface CrrWorkflowPlugin : WorkflowPlugin<CertificateRevocationRequestData>
