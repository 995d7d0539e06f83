/*
 * Enumerates exactly two manual modes, CRL and CSR, with nothing else declared.
 */
package com.r3.corda.networkmanage.hsm.configuration

enum class ManualMode {
    CRL, CSR
}
