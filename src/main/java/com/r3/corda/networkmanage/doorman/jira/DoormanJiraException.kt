package com.r3.corda.networkmanage.doorman.jira

/**
 * A failure of the ticketing system behind a workflow plugin.
 */
class DoormanJiraException(message: String, cause: Throwable? = null) : Exception(message, cause)
