/*
 * Resources inspect a channel message and may return the handler that processes it, with priority
 * defaulting to Normal.
 */
package com.pribeto.webcommunicator.netty

import com.pribeto.webcommunicator.netty.handler.RequestHandler
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}
import org.powerscala.Priority

trait WebResource {
  def priority = Priority.Normal

  def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Option[RequestHandler]
}
