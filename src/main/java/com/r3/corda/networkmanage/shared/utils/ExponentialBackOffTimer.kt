/*
 * Runs a task again and again on daemon threads, with a timeout per run and exponential back-off
 * after failures; scheduleRetryingTask builds a timer and starts it.
 */
package com.r3.corda.networkmanage.shared.utils

import net.corda.core.utilities.contextLogger
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs [task] every [interval] ms, each run given at most [timeout] ms. After a failed or timed-out
 * run the wait doubles (up to 64 intervals) and returns to [interval] after the next success.
 */
class ExponentialBackOffTimer(private val name: String,
                              private val interval: Long,
                              private val timeout: Long,
                              private val task: () -> Unit) : Closeable {
    companion object {
        private val logger = contextLogger()
    }

    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "$name timer").apply { isDaemon = true } }
    /**
     * The task runs on a separate worker, so the scheduler thread stops waiting at the timeout
     * instead of hanging along with the task.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
    /**
     * Read and written only by runTask, which runs on the single scheduler thread.
     */
    private var delay = interval

    internal fun start() {
        scheduler.schedule(::runTask, 0, TimeUnit.MILLISECONDS)
    }

    private fun runTask() {
        val future = worker.submit(Runnable(task))
        delay = try {
            future.get(timeout, TimeUnit.MILLISECONDS)
            interval
        } catch (e: Exception) {
            // Interrupts the run that failed or timed out.
            future.cancel(true)
            // With an interval of 1000, waits after repeated failures go 2000, 4000, 8000 and on
            // up to 64000 ms.
            minOf(delay * 2, interval * 64).also { logger.warn("Task '$name' failed, next try in $it ms.", e) }
        }
        // Once cancel has run, no further run is scheduled.
        if (!scheduler.isShutdown) scheduler.schedule(::runTask, delay, TimeUnit.MILLISECONDS)
    }

    fun cancel() {
        scheduler.shutdownNow()
        worker.shutdownNow()
    }

    override fun close() = cancel()
}

fun scheduleRetryingTask(name: String, interval: Long, timeout: Long, task: () -> Unit): ExponentialBackOffTimer =
        ExponentialBackOffTimer(name, interval, timeout, task).apply { start() }
