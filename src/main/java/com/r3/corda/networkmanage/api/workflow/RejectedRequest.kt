/*
 * Holds a rejected request's id, rejecter, optional reason and remark, defaulting null.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.RejectionReason

data class RejectedRequest(val requestId: String, val rejectedBy: String, val reason: RejectionReason?, val remark: String? = null)
