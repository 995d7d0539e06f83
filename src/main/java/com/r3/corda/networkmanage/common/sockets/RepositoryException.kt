/*
 * Defines a plain exception type that carries a message and no cause.
 */
package com.r3.corda.networkmanage.common.sockets

class RepositoryException(message: String) : Exception(message)
