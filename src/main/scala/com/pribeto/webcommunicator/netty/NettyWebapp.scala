/*
 * Serves HTTP on any number of host:port pairs by routing each request to registered WebResources.
 * register keeps the resources sorted by descending priority, and the first bind calls initialize
 * once. Each accepted connection gets its own NettyWebappHandler. On every HttpRequest it asks the
 * resources in order for a RequestHandler, then passes that handler the request and each message
 * after it. Exceptions are answered with 403 or 500, and every channel joins one group so that
 * dispose can close them all before releasing the shared thread pools.
 */
package com.pribeto.webcommunicator.netty

import java.util.concurrent.Executors

import com.pribeto.webcommunicator.netty.handler.RequestHandler
import org.jboss.netty.channel._
import org.jboss.netty.channel.group.DefaultChannelGroup
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory
import org.jboss.netty.handler.codec.http.{HttpRequest, HttpResponseStatus}

/**
 * A Webapp that routes each HttpRequest to the first registered WebResource offering a RequestHandler, highest priority
 * first and in order of registration within a priority.
 */
class NettyWebapp extends Webapp {
  /**
   * Shared by every bind, and released only in dispose.
   */
  private val factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool())
  /**
   * Holds the listening channels and each accepted connection, so dispose closes all of them with
   * one call.
   */
  private val channels = new DefaultChannelGroup(getClass.getName)
  /**
   * Maps each bound (host, port) to its listening channel, so unbind can close only that one.
   */
  private var bound = Map.empty[(String, Int), Channel]
  /**
   * Read and written only inside the synchronized bind.
   */
  private var initialized = false
  /**
   * Volatile because register replaces the whole Vector under the lock while I/O threads read it
   * without one, so each request sees one complete, sorted snapshot.
   */
  @volatile private var resources = Vector.empty[WebResource]

  /**
   * Example: resources of priority 0, 1 and 0 registered in that order are held as the 1 first,
   * then the two 0s in their registration order.
   */
  def register(resource: WebResource) = synchronized {
    // sortBy is stable, so registration order holds within a priority
    resources = (resources :+ resource).sortBy(r => -r.priority.value)
  }

  /**
   * Only the first bind runs initialize, before any channel listens, so resources registered there
   * are in place for the first request.
   */
  def bind(host: String, port: Int) = synchronized {
    if (!initialized) {
      initialized = true
      initialize()
    }
    // bindHttp takes the handler by name and evaluates it per connection, so each connection gets
    // a new NettyWebappHandler with its own handler field.
    val channel = bindHttp(factory, host, port)(new NettyWebappHandler)
    channels.add(channel)
    bound += (host, port) -> channel
  }

  def unbind(host: String, port: Int) = synchronized {
    // An unknown pair is ignored; the close is awaited so the socket is closed by the time unbind
    // returns.
    bound.get((host, port)).foreach(_.close().awaitUninterruptibly())
    bound -= ((host, port))
  }

  override def dispose() = {
    channels.close().awaitUninterruptibly()
    factory.releaseExternalResources()
  }

  /**
   * One per connection: keeps the RequestHandler chosen for the last HttpRequest, which gets every later message.
   */
  private class NettyWebappHandler extends SimpleChannelUpstreamHandler {
    /**
     * Null until a resource accepts an HttpRequest, and null again after no match or a failure;
     * later messages are then dropped.
     */
    private var handler: RequestHandler = null

    override def channelOpen(context: ChannelHandlerContext, event: ChannelStateEvent) = channels.add(event.getChannel)

    override def messageReceived(context: ChannelHandlerContext, event: MessageEvent) = try {
      if (event.getMessage.isInstanceOf[HttpRequest]) {
        // Resources are asked lazily in priority order, and the first Some wins without asking the
        // rest. Example: if resources of priority 1 and 0 both match, only the priority-1 handler
        // is kept.
        handler = resources.iterator.map(_.request(NettyWebapp.this, context, event)).collectFirst {
          case Some(h) => h
        }.orNull
        if (handler == null) {
          // No resource matched, so the handler stays null and any chunks of this request are
          // ignored.
          RequestHandler.respond(context, HttpResponseStatus.NOT_FOUND)
        }
      }
      // Runs both for the HttpRequest just routed and for each later message on the connection,
      // such as HttpChunks, with the handler kept from that request.
      if (handler != null) {
        handler(NettyWebapp.this, context, event)
      }
    } catch {
      case exc: ForbiddenException => {
        // Clearing the handler keeps the remaining chunks of the failed request away from it.
        handler = null
        RequestHandler.respond(context, HttpResponseStatus.FORBIDDEN)
      }
      case t: Throwable => {
        handler = null
        t.printStackTrace()
        RequestHandler.respond(context, HttpResponseStatus.INTERNAL_SERVER_ERROR)
      }
    }

    /**
     * Exceptions Netty reports for the channel close the connection without writing a response.
     */
    override def exceptionCaught(context: ChannelHandlerContext, event: ExceptionEvent) = {
      event.getCause.printStackTrace()
      event.getChannel.close()
    }
  }
}
