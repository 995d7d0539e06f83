/*
 * Signals a failed migration; it carries only a message and no cause.
 */
package com.r3.corda.networkmanage.common.migration

class MigrationException(message: String?) : Exception(message)
