/*
 * Specialises the workflow plugin to certificate signing request data.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest

interface CsrWorkflowPlugin : WorkflowPlugin<CertificateSigningRequest>
