/*
 * Keeps certificate signing requests in storage in step with an optional workflow plugin. A new
 * request is saved first and then gets a plugin ticket. Approvals and rejections go to the plugin
 * before storage records them, and each call returns the request read again from storage. The sync
 * pass creates tickets for stored NEW requests, then, when a plugin is set, reads the plugin's
 * new, approved and rejected lists, applies the decisions to storage and reports finished requests
 * back through done. Errors caught inside each try block are logged and the loop moves on to the
 * next item.
 */
package com.r3.corda.networkmanage.doorman.workflow

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.RejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.api.workflow.CsrAndMeta
import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.corda.networkmanage.api.workflow.CsrWorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowProcessor
import com.r3.corda.networkmanage.api.workflow.WorkflowRequestData
import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import com.r3.corda.networkmanage.common.persistence.entity.doorman.PrivateNetworkGlobalEntity
import com.r3.corda.networkmanage.doorman.jira.DoormanJiraException
import net.corda.core.utilities.contextLogger

/**
 * Process CSRs through {@see CsrWorkflowPlugin}
 */
class InternalCsrWorkflow(
        private val storage: CertificateSigningRequestStorage,
        private val plugin: CsrWorkflowPlugin? = null) : WorkflowProcessor(), CsrWorkflow {
    companion object {
        private val logger = contextLogger()
    }

    override fun getRequest(requestId: String): CertificateSigningRequest? {
        return storage.getRequest(requestId)
    }

    /**
     * The plugin is called first, so if it throws, storage is not changed. The returned value is a
     * fresh read from storage.
     */
    override fun approve(requestId: String, approveBy: String): CertificateSigningRequest? {
        plugin?.approve(requestId, approveBy)
        storage.approveRequest(requestId, approveBy)
        return storage.getRequest(requestId)
    }

    override fun reject(requestId: String,
                        rejectedBy: String,
                        rejectedReason: RejectionReason?,
                        remark: String?): CertificateSigningRequest? {
        // A missing reason is refused before the plugin or storage is touched.
        if (rejectedReason == null) {
            throw IllegalArgumentException("Rejection reason needs to be specified.")
        }
        plugin?.reject(requestId, rejectedBy, rejectedReason)
        // An unknown reason is stored as no reason at all
        val reason = if (rejectedReason == RejectionReason.UNKNOWN) {
            null
        } else {
            // Any reason other than UNKNOWN must be a CertificateSigningRequestRejectionReason for
            // this cast to succeed.
            rejectedReason as CertificateSigningRequestRejectionReason
        }
        storage.rejectRequest(requestId, rejectedBy, reason, remark)
        return storage.getRequest(requestId)
    }

    override fun newRequest(request: CsrAndMeta): String {
        // The optional "pnm" meta entry names the private network and is null when absent.
        val pnm = request.meta["pnm"] as PrivateNetworkGlobalEntity?
        val requestId = storage.saveRequest(request.rawRequest, pnm)
        // A ticket is created only when the saved request can be read back from storage.
        if (plugin != null) {
            val storedRequest = storage.getRequest(requestId)
            if (storedRequest != null) {
                plugin.createTicket(storedRequest)
            }
        }
        return requestId
    }

    override fun synchroniseStatues() {
        // Each NEW request is marked as ticket-created after createTicket returns, and it is also
        // marked when there is no plugin. If createTicket throws, the mark is skipped, so the
        // request stays NEW and is tried again on the next pass.
        storage.retrieveRequests(RequestStatus.NEW).forEach {
            try {
                plugin?.createTicket(it)
                storage.markRequestTicketCreated(it.requestId)
            } catch (e: DoormanJiraException) {
                logger.error(e.message, e)
            } catch (e: Exception) {
                logger.error("Error while processing an element: $it", e)
            }
        }
        if (plugin != null) {
            // A request the plugin still lists as new but that storage already shows as REJECTED
            // is closed on the plugin side.
            plugin.newRequests.forEach {
                try {
                    val request = storage.getRequest(it.requestId)
                    if (request?.status == RequestStatus.REJECTED) {
                        plugin.done(request)
                    }
                } catch (e: DoormanJiraException) {
                    logger.error(e.message, e)
                } catch (e: Exception) {
                    logger.error("Error while processing an element: $it", e)
                }
            }
            // Each approved item is approved through approve, which calls the plugin's approve
            // again. Only requests whose stored status is then DONE are reported as done.
            plugin.approvedRequests
                    .mapNotNull { approve(it.requestId, it.modifiedBy) }
                    .filter { it.status == RequestStatus.DONE }
                    .forEach {
                        try {
                            plugin.done(it)
                        } catch (e: DoormanJiraException) {
                            logger.error(e.message, e)
                        } catch (e: Exception) {
                            logger.error("Error while processing an element: $it", e)
                        }
                    }
            // The list is read once, so the ids below and the rejections applied come from the
            // same read.
            val rejectedRequests = plugin.rejectedRequests
            val rejectedRequestIds = rejectedRequests
                    .map { it.requestId }
            // Each item goes through reject, which notifies the plugin again and throws on a null
            // reason. Only requests that are REJECTED in storage afterwards are passed to done.
            rejectedRequests
                    .mapNotNull { reject(it.requestId, it.rejectedBy, it.reason, it.remark) }
                    .filter { it.status == RequestStatus.REJECTED }
                    .forEach {
                        try {
                            if (rejectedRequestIds.contains(it.requestId)) {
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
