/*
 * Decodes HTTP POST bodies and hands each attribute or uploaded file to abstract callbacks, then
 * lets the subclass send the response. An HttpRequest creates the decoder, and any following
 * chunks are fed to it. Decoding finishes on a non-chunked request or on the last chunk.
 */
package com.pribeto.webcommunicator.netty.handler

import com.pribeto.webcommunicator.netty.NettyWebapp
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}
import org.jboss.netty.handler.codec.http.multipart._
import org.jboss.netty.handler.codec.http.{HttpChunk, HttpRequest}
import collection.JavaConversions._

trait UploadHandler extends RequestHandler {
  def minimumFileSize = DefaultHttpDataFactory.MINSIZE

  /**
   * Built once when the trait is initialised and shared by every decoder this instance creates.
   */
  private val factory = new DefaultHttpDataFactory(minimumFileSize)
  private var decoder: HttpPostRequestDecoder = null

  def apply(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent) = event.getMessage match {
    case request: HttpRequest => {
      // Replaces any earlier decoder, so the chunks that follow go to this request.
      decoder = new HttpPostRequestDecoder(factory, request)

      // A non-chunked request already carries its whole body, so results are delivered at once.
      if (!request.isChunked) {
        uploadFinished(context)
      }
    }
    case chunk: HttpChunk => {
      decoder.offer(chunk)

      if (chunk.isLast) {
        uploadFinished(context)
      }
    }
  }

  private def uploadFinished(context: ChannelHandlerContext) = {
    // All callbacks run before `sendResponse`, so the response can reflect every received item.
    decoder.getBodyHttpDatas.toList.foreach {
      case attribute: Attribute => receivedAttribute(attribute)
      case fileUpload: FileUpload => receivedFileUpload(fileUpload)
    }
    sendResponse(context)
  }

  def receivedAttribute(attribute: Attribute)

  def receivedFileUpload(upload: FileUpload)

  def sendResponse(context: ChannelHandlerContext)
}
