package com.r3.corda.networkmanage.shared.utils

import com.r3.corda.networkmanage.common.utils.consoleLogger
import net.corda.core.internal.CertRole
import java.security.cert.X509Certificate
import java.util.concurrent.Callable

/** A picocli command of one of the network services; [documentation] is named in configuration errors. */
abstract class BaseCommand(val serviceName: String, val documentation: String) : Callable<Int>

/** An error that ends the process with [errorCode]. */
interface NetworkServicesErrorWithCode {
    val errorCode: Int
}

fun Exception.logMessage() = consoleLogger.error(message)

fun X509Certificate.validateCertificateRole(role: CertRole, serviceDescription: String) {
    val actualRole = CertRole.extract(this)
    require(actualRole == role) { "The $serviceDescription signing certificate must have the role $role, but has ${actualRole ?: "none"}." }
}
