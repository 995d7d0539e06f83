/*
 * Wraps one InternalCsrWorkflow as a bound, no-argument callable that closes it, naming close as
 * its reflected owner member.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.doorman.workflow.InternalCsrWorkflow

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

@Suppress("UNCHECKED_CAST")
internal class InternalCsrWorkflowCloseReference(workflow: InternalCsrWorkflow) : FunctionReference(0, workflow), Function0<Any?> {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(InternalCsrWorkflow::class.java)
    override val name: String
        get() = "close"
    override fun getSignature(): String = "close()V"

    /**
     * The workflow given to the constructor is held as receiver and cast back here.
     */
    override fun invoke() = (receiver as InternalCsrWorkflow).close()
}
