/*
 * Matches HTTP requests whose path fits a regex and builds a fresh handler for each match; the
 * companion wraps a by-name handler expression in a thunk.
 */
package com.pribeto.webcommunicator.netty

import com.pribeto.webcommunicator.netty.handler.RequestHandler
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}
import org.jboss.netty.handler.codec.http._

class URIWebResource(val regex: String, val f: () => RequestHandler) extends WebResource {
  override def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent) = {
    event.getMessage match {
      // String.matches needs the whole path to match, so "/api" misses "/api/x".
      case request: HttpRequest if request2URL(request).path.matches(regex) => Some(f())
      // Non-HTTP messages and non-matching paths yield None.
      case _ => None
    }
  }
}

object URIWebResource {
  def apply(regex: String)(f: => RequestHandler) = new URIWebResource(regex, () => f)
}
