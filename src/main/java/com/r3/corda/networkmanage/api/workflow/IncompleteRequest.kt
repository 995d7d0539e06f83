/*
 * Holds a request id, a modifiedBy name and the request's status.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.RequestStatus

data class IncompleteRequest(val requestId: String, val modifiedBy: String, val status: RequestStatus)
