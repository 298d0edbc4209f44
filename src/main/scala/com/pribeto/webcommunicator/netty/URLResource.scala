/*
 * Serves one URL resource at an exact request path, acting as both the matcher and the handler it
 * returns.
 */
package com.pribeto.webcommunicator.netty

import java.net.URL

import com.pribeto.webcommunicator.netty.handler.RequestHandler
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}
import org.jboss.netty.handler.codec.http._

case class URLResource(path: String, url: URL) extends WebResource with RequestHandler {
  override def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Option[RequestHandler] = {
    event.getMessage match {
      case request: HttpRequest if request2URL(request).path == path => Some(this)
      case _ => None
    }
  }

  override def apply(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Unit = {
    // The cast holds when apply follows a Some from request, which matches only HttpRequest
    // messages.
    streamURL(url, context, event.getMessage.asInstanceOf[HttpRequest])
  }
}

object URLResource {
  /**
   * ClassLoader.getResource returns null for a missing resource name, and that null becomes url.
   */
  def apply(path: String, resource: String) = new URLResource(path, getClass.getClassLoader.getResource(resource))
}
