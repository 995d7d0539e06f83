package com.r3.corda.networkmanage.api.model

/**
 * Why a request was rejected. [UNKNOWN] is a single object, compared by identity.
 */
interface RejectionReason {
    companion object {
        val UNKNOWN: RejectionReason = Unknown
    }
}

private object Unknown : RejectionReason {
    override fun toString() = "UNKNOWN"
}
