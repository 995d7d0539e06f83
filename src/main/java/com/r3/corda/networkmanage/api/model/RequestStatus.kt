package com.r3.corda.networkmanage.api.model

import net.corda.core.serialization.CordaSerializable

/**
 * The ordinal travels on the wire, so the order must not change.
 */
@CordaSerializable
enum class RequestStatus { NEW, TICKET_CREATED, APPROVED, REJECTED, DONE }
