/*
 * Wraps one RevocationSocketServer as a bound, no-argument callable that stops it, naming stop as
 * its reflected owner member.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.protocol.revocation.server.RevocationSocketServer

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("UNCHECKED_CAST")
internal class RevocationSocketServerStopReference(server: RevocationSocketServer) : FunctionReference(0, server), Function0<Any?> {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(RevocationSocketServer::class.java)
    override val name: String
        get() = "stop"
    /**
     * stop()V is the JVM descriptor: no parameters, void return.
     */
    override fun getSignature(): String = "stop()V"

    /**
     * The server given to the constructor is held as receiver and cast back here.
     */
    override fun invoke() = (receiver as RevocationSocketServer).stop()
}
