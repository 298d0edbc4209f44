package com.pribeto.webcommunicator.proxy

import java.net.InetSocketAddress
import java.util.concurrent.Executors

import com.pribeto.webcommunicator.netty.Webapp
import org.jboss.netty.bootstrap.ServerBootstrap
import org.jboss.netty.channel.{Channel, ChannelPipelineFactory, Channels}
import org.jboss.netty.channel.socket.nio.{NioClientSocketChannelFactory, NioServerSocketChannelFactory}
import org.jboss.netty.handler.codec.http.{HttpRequest, HttpRequestDecoder, HttpResponseEncoder}

/**
 * Proxies each connection to the address the first matching HttpRequestProxy names, highest priority first.
 */
class ProxyServer extends Webapp {
  private val serverFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool())
  val clientFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool())
  private var bound = Map.empty[(String, Int), Channel]
  @volatile private var proxies = Vector.empty[HttpRequestProxy]

  def register(proxy: HttpRequestProxy) = synchronized {
    proxies = (proxies :+ proxy).sortBy(p => -p.priority.value)
  }

  def findProxy(request: HttpRequest) = proxies.iterator.map(_(request)).collectFirst {
    case Some((host, port)) => new InetSocketAddress(host, port)
  }

  def bind(host: String, port: Int) = synchronized {
    val bootstrap = new ServerBootstrap(serverFactory)
    bootstrap.setPipelineFactory(new ChannelPipelineFactory {
      override def getPipeline = {
        val pipeline = Channels.pipeline()
        pipeline.addLast("decoder", new HttpRequestDecoder)
        pipeline.addLast("encoder", new HttpResponseEncoder)
        pipeline.addLast("handler", new ProxyHandler(ProxyServer.this))
        pipeline
      }
    })
    bound += (host, port) -> bootstrap.bind(new InetSocketAddress(host, port))
  }

  def unbind(host: String, port: Int) = synchronized {
    bound.get((host, port)).foreach(_.close().awaitUninterruptibly())
    bound -= ((host, port))
  }

  override def dispose() = {
    bound.keys.foreach { case (host, port) => unbind(host, port) }
    serverFactory.releaseExternalResources()
    clientFactory.releaseExternalResources()
  }
}
