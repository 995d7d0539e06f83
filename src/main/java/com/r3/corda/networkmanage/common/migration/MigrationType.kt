/*
 * Names the two kinds of migration that a subclass can declare.
 */
package com.r3.corda.networkmanage.common.migration

enum class MigrationType { DOORMAN, NETWORK_MAP }
