package com.pribeto.webcommunicator.proxy

import org.jboss.netty.channel._

/**
 * The backend side of a ProxyHandler: everything the backend sends is written to the inbound channel.
 */
class OutboundHandler(handler: ProxyHandler) extends SimpleChannelUpstreamHandler {
  override def messageReceived(ctx: ChannelHandlerContext, evt: MessageEvent): Unit = {
    handler.inboundChannel.write(evt.getMessage)
    // The backend is not read while the inbound channel can't take more.
    evt.getChannel.setReadable(handler.inboundChannel.isWritable)
  }

  // Once the backend can take more, the inbound channel is read again.
  override def channelInterestChanged(ctx: ChannelHandlerContext, e: ChannelStateEvent) = handler.synchronized {
    if (e.getChannel.isWritable && handler.inboundChannel.isOpen) {
      handler.inboundChannel.setReadable(true)
    }
  }

  override def channelClosed(ctx: ChannelHandlerContext, e: ChannelStateEvent) = {
    ProxyHandler.closeOnFlush(handler.inboundChannel)
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, e: ExceptionEvent) = {
    e.getCause.printStackTrace()
    ProxyHandler.closeOnFlush(e.getChannel)
  }
}
