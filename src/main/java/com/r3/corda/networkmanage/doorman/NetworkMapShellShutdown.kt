/*
 * Wraps one InteractiveShell as a bound, no-argument callable that runs shutdownShell on it, with
 * owner, name and signature reported for reflection.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.tools.shell.InteractiveShell

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("UNCHECKED_CAST")
internal class NetworkMapShellShutdown(shell: InteractiveShell) : FunctionReference(0, shell), Function0<Any?> {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(InteractiveShell::class.java)
    override val name: String
        get() = "shutdownShell"
    override fun getSignature(): String = "shutdownShell()V"

    /**
     * The shell given to the constructor is held as receiver and cast back here.
     */
    override fun invoke() = (receiver as InteractiveShell).shutdownShell()
}
