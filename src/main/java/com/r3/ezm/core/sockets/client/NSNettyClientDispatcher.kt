package com.r3.ezm.core.sockets.client

import com.r3.ezm.core.sockets.NSSocketMessage
import io.netty.channel.SimpleChannelInboundHandler
import net.corda.core.utilities.contextLogger
import org.slf4j.Logger

/**
 * Completes the client's pending [responses] with the decoded replies; [name] is also the handler's
 * name in the pipeline. Each client needs its own instance.
 */
abstract class NSNettyClientDispatcher<T : NSSocketMessage<*>>(open val name: String) : SimpleChannelInboundHandler<T>() {
    companion object {
        val logger: Logger = contextLogger()
    }

    val responses = NSNettyClientResponses()
}
