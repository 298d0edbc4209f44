package com.pribeto.webcommunicator.netty.handler

import java.net.URLConnection

import com.pribeto.webcommunicator.netty.NettyWebapp
import org.jboss.netty.buffer.ChannelBuffers
import org.jboss.netty.channel.{ChannelHandlerContext, MessageEvent}
import org.jboss.netty.handler.codec.http._

/**
 * Handles the HttpRequest it was chosen for and every later message of that channel until the next HttpRequest.
 */
trait RequestHandler {
  def apply(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Unit

  /**
   * Answers 200 with the content of the URL and a Content-Type guessed from its name.
   */
  def streamURL(url: java.net.URL, context: ChannelHandlerContext, request: HttpRequest) = {
    val input = url.openStream()
    val content = try {
      input.readAllBytes()
    } finally {
      input.close()
    }
    val contentType = Option(URLConnection.guessContentTypeFromName(url.getPath)).getOrElse("application/octet-stream")
    RequestHandler.respond(context, HttpResponseStatus.OK, content, contentType)
  }
}

object RequestHandler {
  /**
   * Writes a response with its Content-Length, leaving the connection open for the next request.
   */
  def respond(context: ChannelHandlerContext, status: HttpResponseStatus, content: Array[Byte] = Array.empty, contentType: String = null) = {
    val response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status)
    if (contentType != null) {
      response.setHeader(HttpHeaders.Names.CONTENT_TYPE, contentType)
    }
    HttpHeaders.setContentLength(response, content.length)
    response.setContent(ChannelBuffers.wrappedBuffer(content))
    context.getChannel.write(response)
  }

  def sendResponse(context: ChannelHandlerContext) = respond(context, HttpResponseStatus.OK)
}
