/*
 * Exception that carries only a message about a network services socket.
 */
package com.r3.corda.networkmanage.protocol.exception

class NetworkServicesSocketException(message: String) : Exception(message)
