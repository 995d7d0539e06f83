/*
 * Wraps one ExponentialBackOffTimer as a bound, no-argument callable that cancels that timer,
 * naming cancel as its reflected owner member.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.shared.utils.ExponentialBackOffTimer

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("UNCHECKED_CAST")
internal class DoormanBackOffTimerCancelReference(timer: ExponentialBackOffTimer) : FunctionReference(0, timer), Function0<Any?> {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ExponentialBackOffTimer::class.java)
    override val name: String
        get() = "cancel"
    /**
     * cancel()V is the JVM descriptor: no parameters, void return.
     */
    override fun getSignature(): String = "cancel()V"

    /**
     * The timer given to the constructor is held as receiver and cast back here.
     */
    override fun invoke() = (receiver as ExponentialBackOffTimer).cancel()
}
