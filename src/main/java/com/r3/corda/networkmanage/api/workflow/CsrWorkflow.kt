/*
 * Fixes the workflow to String ids, CsrAndMeta inputs, CertificateSigningRequest results.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest

interface CsrWorkflow : Workflow<String, CsrAndMeta, CertificateSigningRequest>
