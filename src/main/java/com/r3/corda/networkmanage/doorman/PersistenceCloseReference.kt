/*
 * Wraps one CordaPersistence as a bound, no-argument callable that closes it, naming close as its
 * reflected owner member.
 */
package com.r3.corda.networkmanage.doorman

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import net.corda.nodeapi.internal.persistence.CordaPersistence

@Suppress("UNCHECKED_CAST")
internal class PersistenceCloseReference(persistence: CordaPersistence) : FunctionReference(0, persistence), Function0<Any?> {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CordaPersistence::class.java)
    override val name: String
        get() = "close"
    override fun getSignature(): String = "close()V"

    /**
     * The persistence instance given to the constructor is held as receiver and cast back here.
     */
    override fun invoke() = (receiver as CordaPersistence).close()
}
