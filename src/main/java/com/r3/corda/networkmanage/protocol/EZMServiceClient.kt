/*
 * Client contract whose pingServer returns a promise for a PingResponse subtype.
 */
package com.r3.corda.networkmanage.protocol

import com.r3.ezm.core.sockets.client.NSSocketMessagePromise

interface EZMServiceClient<T> where T : PingResponse<*> {
    fun pingServer(): NSSocketMessagePromise<T>
}
