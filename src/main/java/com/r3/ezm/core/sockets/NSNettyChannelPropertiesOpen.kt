/*
 * Plain-socket variant that adds no handlers and returns the pipeline unchanged.
 */
package com.r3.ezm.core.sockets

import io.netty.channel.ChannelPipeline

class NSNettyChannelPropertiesOpen(channelInit: NSNettyChannelInit): NSNettyChannelProperties(channelInit) {
    override fun populateChannel(pipeline: ChannelPipeline): ChannelPipeline {
        return pipeline
    }
}
