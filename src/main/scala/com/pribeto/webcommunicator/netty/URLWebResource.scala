/*
 * Resources that test the parsed request URL with isMatch and build a handler with create; the
 * companion builds them from a predicate or a regex.
 */
package com.pribeto.webcommunicator.netty

import com.pribeto.webcommunicator.URL
import com.pribeto.webcommunicator.netty.handler.RequestHandler
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}
import org.jboss.netty.handler.codec.http._

trait URLWebResource extends WebResource {
  def isMatch(url: URL): Boolean
  def create(request: HttpRequest): RequestHandler

  override def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent) = {
    event.getMessage match {
      case request: HttpRequest if isMatch(request2URL(request)) => Some(create(request))
      case _ => None
    }
  }
}

object URLWebResource {
  /**
   * f is by-name and evaluated again on each match, so each request can get a new handler.
   */
  def apply(f: => RequestHandler)(matcher: (URL) => Boolean) = new URLWebResource {
    override def isMatch(url: URL) = matcher(url)

    override def create(request: HttpRequest) = f
  }

  def apply(regex: String, f: => RequestHandler) = new URLWebResource {
    // Tests url.toString against the whole regex, whereas URIWebResource tests only the path.
    override def isMatch(url: URL) = url.toString.matches(regex)

    override def create(request: HttpRequest) = f
  }
}
