/*
 * Relays a client's HTTP traffic to a backend address chosen by the server, opening the backend
 * connection when the first request arrives. Messages that arrive while the connect is in flight
 * are buffered and written after the request. Reads on the client side pause during the connect
 * and then follow whether the backend channel can take more writes. When the client channel
 * closes, the backend channel is closed once its writes flush.
 */
package com.pribeto.webcommunicator.proxy

import com.pribeto.webcommunicator.netty._
import com.pribeto.webcommunicator.netty.handler._
import org.jboss.netty.bootstrap.ClientBootstrap
import org.jboss.netty.buffer.ChannelBuffers
import org.jboss.netty.channel._
import org.jboss.netty.handler.codec.http._
import org.powerscala.log.Logging

class ProxyHandler(server: ProxyServer) extends SimpleChannelUpstreamHandler with Logging {
  @volatile
  var inboundChannel: Channel = _

  @volatile
  var outboundChannel: Channel = _

  @volatile
  var outboundFuture: Option[ChannelFuture] = None

  /**
   * Holds messages read while outboundChannel is still null. It is guarded by this handler's lock
   * rather than being volatile.
   */
  private var pending = Vector.empty[AnyRef]

  override def channelOpen(ctx: ChannelHandlerContext, e: ChannelStateEvent) = {
    inboundChannel = e.getChannel
  }

  override def messageReceived(ctx: ChannelHandlerContext, evt: MessageEvent): Unit = {
    val message = evt.getMessage

    message match {
      // Only the first request opens a connection. Once outboundFuture is set, later requests fall
      // to the next case and go to the same backend.
      case request: HttpRequest if !outboundFuture.isDefined => {
        val address = server.findProxy(request) match {
          case Some(a) => a
          case None => {
            warn("No proxy found for URL: %s".format(request2URL(request)))
            RequestHandler.respond(ctx, HttpResponseStatus.NOT_FOUND)
            return
          }
        }

        info("%s being proxied to %s:%s".format(request2URL(request), address.getHostName, address.getPort))
        val clientBootstrap = new ClientBootstrap(server.clientFactory)
        clientBootstrap.getPipeline.addLast("encoder", new HttpRequestEncoder)
        clientBootstrap.getPipeline.addLast("handler", new OutboundHandler(this))

        outboundFuture = Some(clientBootstrap.connect(address))
        // Stops further reads until the connect completes. Anything already read is queued in
        // pending.
        inboundChannel.setReadable(false)

        outboundFuture.get.addListener(new ChannelFutureListener {
          override def operationComplete(future: ChannelFuture) = {
            if (future.isSuccess) {
              ProxyHandler.this.synchronized {
                outboundChannel = future.getChannel
                outboundChannel.write(message).addListener(new ChannelFutureListener {
                  override def operationComplete(future: ChannelFuture) = {
                    // After a websocket upgrade the frames pass through without HTTP codecs
                    if (request.getHeader("Upgrade") == "websocket") {
                      inboundChannel.getPipeline.remove("decoder")
                      outboundChannel.getPipeline.remove("encoder")
                    }
                  }
                })
                pending.foreach(outboundChannel.write)
                pending = Vector.empty
                // Resumes client reads only if the backend can accept more writes.
                inboundChannel.setReadable(outboundChannel.isWritable)
              }
            } else {
              // A failed connect closes the client connection, and the buffered messages are never
              // sent.
              inboundChannel.close()
            }
          }
        })
      }
      // Messages that arrive before the connect completes are kept in pending. The connect listener
      // writes them under the same lock, right after the request, so they are written after it.
      case _ if outboundFuture.isDefined => synchronized {
        if (outboundChannel == null) {
          pending :+= message
        } else {
          outboundChannel.write(message)
          inboundChannel.setReadable(outboundChannel.isWritable)
        }
      }
      // The rest of a request that found no proxy, already answered 404, goes nowhere.
      case _ =>
    }
  }

  /**
   * When the client channel becomes writable again, reading from the backend resumes, as long as
   * that channel is still open.
   */
  override def channelInterestChanged(ctx: ChannelHandlerContext, e: ChannelStateEvent) = synchronized {
    if (e.getChannel.isWritable && outboundChannel != null && outboundChannel.isOpen) {
      outboundChannel.setReadable(true)
    }
  }

  override def channelClosed(ctx: ChannelHandlerContext, e: ChannelStateEvent) = {
    if (outboundChannel != null) {
      ProxyHandler.closeOnFlush(outboundChannel)
    }
  }

  /**
   * Closes only the channel on which the exception was raised.
   */
  override def exceptionCaught(ctx: ChannelHandlerContext, e: ExceptionEvent) = {
    e.getCause.printStackTrace()
    ProxyHandler.closeOnFlush(e.getChannel)
  }
}

object ProxyHandler {
  /**
   * Writing an empty buffer and closing when it completes lets earlier queued writes go out first.
   * Channels that are not connected are left alone.
   */
  def closeOnFlush(channel: Channel) = if (channel.isConnected) {
    channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE)
  }
}
