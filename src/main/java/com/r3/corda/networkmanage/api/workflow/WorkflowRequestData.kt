package com.r3.corda.networkmanage.api.workflow

/**
 * Common supertype of the stored request records that workflow plugins act on.
 */
interface WorkflowRequestData
