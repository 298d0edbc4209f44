/*
 * Forwards HTTP connections to backends chosen per request. register keeps the HttpRequestProxy
 * rules sorted by descending priority, and findProxy turns the first Some answer into an address.
 * Each accepted connection gets its own ProxyHandler, built with this server. dispose unbinds
 * every listener, then releases the thread pools of both factories.
 */
package com.pribeto.webcommunicator.proxy

import java.net.InetSocketAddress
import java.util.concurrent.Executors

import com.pribeto.webcommunicator.netty.{Webapp, bindHttp}
import org.jboss.netty.channel.Channel
import org.jboss.netty.channel.socket.nio.{NioClientSocketChannelFactory, NioServerSocketChannelFactory}
import org.jboss.netty.handler.codec.http.HttpRequest

/**
 * Proxies each connection to the address the first matching HttpRequestProxy names, highest priority first.
 */
class ProxyServer extends Webapp {
  private val serverFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool())
  /**
   * Used for the connections to backends; its thread pools are released in dispose.
   */
  val clientFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool())
  private var bound = Map.empty[(String, Int), Channel]
  @volatile private var proxies = Vector.empty[HttpRequestProxy]

  def register(proxy: HttpRequestProxy) = synchronized {
    proxies = (proxies :+ proxy).sortBy(p => -p.priority.value)
  }

  /**
   * Rules are asked lazily in priority order; the result is None when no rule matches.
   */
  def findProxy(request: HttpRequest) = proxies.iterator.map(_(request)).collectFirst {
    case Some((host, port)) => new InetSocketAddress(host, port)
  }

  def bind(host: String, port: Int) = synchronized {
    bound += (host, port) -> bindHttp(serverFactory, host, port)(new ProxyHandler(this))
  }

  def unbind(host: String, port: Int) = synchronized {
    bound.get((host, port)).foreach(_.close().awaitUninterruptibly())
    bound -= ((host, port))
  }

  override def dispose() = {
    // bound.keys comes from an immutable map, so unbind can replace bound while this loop runs.
    bound.keys.foreach { case (host, port) => unbind(host, port) }
    serverFactory.releaseExternalResources()
    clientFactory.releaseExternalResources()
  }
}
