package com.r3.corda.networkmanage.doorman.workflow

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.api.model.RejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.api.workflow.CrrWorkflow
import com.r3.corda.networkmanage.api.workflow.CrrWorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowProcessor
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationRequestStorage
import com.r3.corda.networkmanage.doorman.jira.DoormanJiraException
import net.corda.core.utilities.contextLogger
import net.corda.nodeapi.internal.network.CertificateRevocationRequest

/**
 * Internal implementation of the certificate revocation request workflow.
 */
class InternalCrrWorkflow(private val crrStorage: CertificateRevocationRequestStorage,
                           private val plugin: CrrWorkflowPlugin?) : WorkflowProcessor(), CrrWorkflow {
    companion object {
        private val logger = contextLogger()
    }

    /**
     * Returns a certificate revocation request with the given id.
     */
    override fun getRequest(requestId: String): CertificateRevocationRequestData? {
        return crrStorage.getRevocationRequest(requestId)
    }

    /**
     * Creates a new certificate revocation request to get authorised
     *
     * @param request certificate revocation request
     * @return a new request id
     */
    override fun newRequest(request: CertificateRevocationRequest): String {
        val requestId = crrStorage.saveRevocationRequest(request)
        if (plugin != null) {
            // The request is read back after saving, so the ticket is built from the stored data
            // and its generated id. If the read returns null, no ticket is created.
            val requestForTicket = crrStorage.getRevocationRequest(requestId)
            if (requestForTicket != null) {
                plugin.createTicket(requestForTicket)
            }
        }
        return requestId
    }

    /**
     * Approve the given [CertificateRevocationRequest].
     * If a plugin is available, it is notified of the approval as well.
     * The request is then approved in the storage.
     *
     * @param requestId The ID of the request.
     * @param approveBy Who is the request approved by.
     * @return The accepted request.
     */
    override fun approve(requestId: String, approveBy: String): CertificateRevocationRequestData? {
        // The plugin is told first. If it throws, the storage is left unchanged.
        if (plugin != null) {
            plugin.approve(requestId, approveBy)
        }
        crrStorage.approveRevocationRequest(requestId, approveBy)
        // This is read again after the update, so the caller sees the stored status. It is null
        // for an unknown id.
        return crrStorage.getRevocationRequest(requestId)
    }

    /**
     * Reject a revocation request.
     * Optionally an explanation of the rejection can be passed in through the `remark` argument.
     *
     * @param requestId The id of the request.
     * @param rejectedBy Who is the request rejected by.
     * @param rejectedReason Rejection reason.
     * @param remark Optional remark text.
     * @return The updated request.
     */
    override fun reject(requestId: String, rejectedBy: String, rejectedReason: RejectionReason?, remark: String?): CertificateRevocationRequestData? {
        if (plugin != null) {
            plugin.reject(requestId, rejectedBy, null)
        }
        crrStorage.rejectRevocationRequest(requestId, rejectedBy, remark)
        // Neither the storage nor the plugin receives rejectedReason. Only the remark is stored.
        return crrStorage.getRevocationRequest(requestId)
    }


    /**
     * This method is intended to sync the statuses between external ticketing system and doorman.
     */
    override fun synchroniseStatues() {
        // A request whose createTicket throws is logged and stays NEW, to be retried on the next
        // run; the others and the plugin sections below go on. Without a plugin, NEW requests are
        // still marked as ticket-created.
        crrStorage.getRevocationRequests(RequestStatus.NEW).forEach {
            try {
                plugin?.createTicket(it)
                crrStorage.markRequestTicketCreated(it.requestId)
            } catch (e: DoormanJiraException) {
                logger.error(e.message, e)
            } catch (e: Exception) {
                logger.error("Error while processing an element: $it", e)
            }
        }

        if (plugin != null) {
            // New tickets whose request has already been rejected in the database are marked as done.
            plugin.newRequests.map {
                try {
                    val request = crrStorage.getRevocationRequest(it.requestId)
                    if (request?.status == RequestStatus.REJECTED) {
                        // Reflect in the ticketing system that the request has been rejected.
                        plugin.done(request)
                    }
                } catch (e: DoormanJiraException) {
                    // Each failing element is logged and skipped, so one bad ticket does not block
                    // the rest.
                    logger.error(e.message, e)
                } catch (e: Exception) {
                    logger.error("Error while processing an element: $it", e)
                }
            }

            // In this case the status in ticketing system is used as an input to decide on database state.
            plugin.approvedRequests.mapNotNull {
                // Nothing catches a storage error here, so it ends the sync.
                // mapNotNull drops ids the storage does not return. approve() also notifies the
                // plugin again for a ticket it already reports as approved.
                approve(it.requestId, it.modifiedBy)
            }.filter {
                // Only requests the storage reports as DONE after approval are closed in the
                // ticketing system.
                it.status == RequestStatus.DONE
            }.map {
                try {
                    plugin.done(it)
                } catch (e: DoormanJiraException) {
                    logger.error(e.message, e)
                } catch (e: Exception) {
                    logger.error("Error while processing an element: $it", e)
                }
            }

            // In case of rejected requests we first update it locally and then mark it as done in ticketing system.
            val rejectedJiraRequests = plugin.rejectedRequests
            // These ids come from the same list as the rejections below.
            val requestRejectedIds = rejectedJiraRequests.map { it.requestId }

            rejectedJiraRequests.mapNotNull {
                reject(it.requestId, it.rejectedBy, it.reason, it.remark)
            }.filter {
                it.status == RequestStatus.REJECTED
            }.map {
                try {
                    // Mark as done the requests whose ids the plugin reported as rejected.
                    if (requestRejectedIds.contains(it.requestId)) {
                        plugin.done(it)
                    }
                } catch (e: DoormanJiraException) {
                    logger.error(e.message, e)
                } catch (e: Exception) {
                    logger.error("Error while processing an element: $it", e)
                }
            }

        }
    }
}
