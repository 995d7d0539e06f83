/*
 * Wraps one DoormanServiceClient as a bound, no-argument callable that closes that client, naming
 * close as its reflected owner member.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("UNCHECKED_CAST")
internal class DoormanServiceClientCloseReference(client: DoormanServiceClient) : FunctionReference(0, client), Function0<Any?> {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(DoormanServiceClient::class.java)
    override val name: String
        get() = "close"
    /**
     * close()V is the JVM descriptor: no parameters, void return.
     */
    override fun getSignature(): String = "close()V"

    /**
     * The client given to the constructor is held as receiver and cast back here.
     */
    override fun invoke() = (receiver as DoormanServiceClient).close()
}
