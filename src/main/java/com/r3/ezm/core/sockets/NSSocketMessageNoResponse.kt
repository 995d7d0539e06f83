/*
 * Base for messages that expect no reply, so responds is always false.
 */
package com.r3.ezm.core.sockets

abstract class NSSocketMessageNoResponse<out T: Enum<*>>(protocol: T, id:Int = 0):NSSocketMessage<T>(protocol, id) {
    override val responds: Boolean = false
}
