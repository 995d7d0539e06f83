/*
 * Picks how channels are secured: a non-null sslConfig yields the TLS variant and anything else
 * the open one. populateChannel adds any handlers at the front and returns the pipeline for
 * further chaining.
 */
package com.r3.ezm.core.sockets

import io.netty.channel.ChannelPipeline
import net.corda.core.utilities.contextLogger

abstract class NSNettyChannelProperties(val channelInit: NSNettyChannelInit) {
    companion object {
        val logger = contextLogger()
        fun make(config: SocketConfig, channelInit: NSNettyChannelInit): NSNettyChannelProperties {
            return if (config.sslConfig != null)
                NSNettyChannelPropertiesSSL(config, channelInit)
            else
                NSNettyChannelPropertiesOpen(channelInit)
        }
    }
    abstract fun populateChannel(pipeline: ChannelPipeline): ChannelPipeline


}
