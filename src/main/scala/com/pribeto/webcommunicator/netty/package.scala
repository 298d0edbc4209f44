package com.pribeto.webcommunicator

import java.net.InetSocketAddress

import org.jboss.netty.bootstrap.ServerBootstrap
import org.jboss.netty.channel.{ChannelFactory, ChannelHandler, ChannelPipelineFactory, Channels}
import org.jboss.netty.handler.codec.http.{HttpHeaders, HttpRequest, HttpRequestDecoder, HttpResponseEncoder}

package object netty {
  private val HostAndPort = """(.*?)(?::(\d+))?""".r

  /**
   * Builds the URL from the Host header and the request's URI; the port defaults to 80.
   */
  implicit def request2URL(request: HttpRequest): URL = {
    val HostAndPort(host, port) = HttpHeaders.getHost(request, "")
    val uri = request.getUri
    val queryStart = uri.indexOf('?')
    val (path, query) = if (queryStart == -1) (uri, "") else (uri.substring(0, queryStart), uri.substring(queryStart + 1))
    URL(host, if (port == null) 80 else port.toInt, path, query)
  }

  /**
   * Listens for HTTP on host:port with a new handler for each connection, behind a "decoder" and an "encoder".
   */
  private[webcommunicator] def bindHttp(factory: ChannelFactory, host: String, port: Int)(handler: => ChannelHandler) = {
    val bootstrap = new ServerBootstrap(factory)
    bootstrap.setPipelineFactory(new ChannelPipelineFactory {
      override def getPipeline = {
        val pipeline = Channels.pipeline()
        pipeline.addLast("decoder", new HttpRequestDecoder)
        pipeline.addLast("encoder", new HttpResponseEncoder)
        pipeline.addLast("handler", handler)
        pipeline
      }
    })
    bootstrap.bind(new InetSocketAddress(host, port))
  }
}
