/*
 * newRequest returns a key of type K, which approve, reject and getRequest then take to return a
 * nullable result.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.RejectionReason

interface Workflow<K, in R, out S> {
    fun newRequest(request: R): K
    fun approve(requestId: K, approveBy: String): S?
    fun reject(requestId: K, rejectedBy: String, rejectedReason: RejectionReason?, remark: String?): S?
    fun getRequest(requestId: K): S?
}
