/*
 * Subclasses supply synchroniseStatues, and startProcessorDemon runs it repeatedly on a
 * java.util.Timer while registering the Timer's cancellation, which close later runs.
 */
package com.r3.corda.networkmanage.api.workflow

import java.io.Closeable
import java.util.TimerTask
import net.corda.core.utilities.contextLogger

/**
 * Periodically synchronises the statuses of pending requests.
 */
abstract class WorkflowProcessor : Closeable {
    private val onClose = mutableListOf<() -> Unit>()

    companion object {
        private val logger = contextLogger()
    }

    override fun close() {
        onClose.forEach { it() }
    }

    /**
     * Start a thread to synchronise the status of the workflow.
     */
    fun startProcessorDemon(initialDelay: Long, period: Long) {
        // Passing false makes a non-daemon thread, so the JVM stays up until close cancels the
        // timer.
        val processorTimer = java.util.Timer(false)
        processorTimer.schedule(object : TimerTask() {
            override fun run() {
                // An exception escaping run would kill the Timer thread and stop later runs, so it
                // is logged instead.
                try {
                    synchroniseStatues()
                } catch (e: Exception) {
                    logger.warn("Error encountered when processing requests.", e)
                }
            }
        }, initialDelay, period)
        onClose += {
            processorTimer.cancel()
        }
    }

    abstract fun synchroniseStatues()
}
