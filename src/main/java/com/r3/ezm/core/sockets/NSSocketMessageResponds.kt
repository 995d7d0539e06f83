/*
 * Base for messages that expect a reply, so responds is always true.
 */
package com.r3.ezm.core.sockets

abstract class NSSocketMessageResponds<out T: Enum<*>>(protocol: T, id: Int = 0):NSSocketMessage<T>(protocol, id) {
    override val responds: Boolean = true
}
