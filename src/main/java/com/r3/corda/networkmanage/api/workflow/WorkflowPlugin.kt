package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.RejectionReason

/**
 * Request data must extend WorkflowRequestData. Unlike Workflow.reject, reject here takes no
 * remark. The three list properties report requests grouped by status.
 */
interface WorkflowPlugin<R : WorkflowRequestData> {
    /**
     * Creates a ticket for the given request.
     */
    fun createTicket(request: R)

    /**
     * Make an approval.
     */
    fun approve(requestId: String, approveBy: String)

    /**
     * Make a rejection.
     */
    fun reject(requestId: String, rejectedBy: String, rejectedReason: RejectionReason?)

    /**
     * Mark the request done.
     */
    fun done(request: R)

    /**
     * Return all requests that have been approved but not yet finished.
     */
    val approvedRequests: List<IncompleteRequest>

    /**
     * Obtain the latest info on newly added requests.
     */
    val newRequests: List<IncompleteRequest>

    /**
     * Obtain the latest rejected requests.
     */
    val rejectedRequests: List<RejectedRequest>
}
