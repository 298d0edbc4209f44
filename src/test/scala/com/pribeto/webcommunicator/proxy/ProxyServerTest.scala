package com.pribeto.webcommunicator.proxy

import com.pribeto.webcommunicator.Http
import com.pribeto.webcommunicator.netty.{NettyWebapp, URIWebResource}
import com.pribeto.webcommunicator.netty.communicator.BodyHandler
import com.pribeto.webcommunicator.netty.handler.RequestHandler
import org.jboss.netty.channel.ChannelHandlerContext
import org.jboss.netty.handler.codec.http.HttpResponseStatus
import org.junit.Assert._
import org.junit.{After, Test}
import org.powerscala.Priority

class ProxyServerTest {
  private val backendPort = Http.freePort()
  private val proxyPort = Http.freePort()
  private val base = "http://localhost:%s".format(proxyPort)
  private val backend = new NettyWebapp
  private val proxy = new ProxyServer
  backend.bind("localhost", backendPort)
  // Answers the body it received
  backend.register(URIWebResource("/app/.*")(new BodyHandler {
    def received(context: ChannelHandlerContext, body: String) = RequestHandler.respond(context, HttpResponseStatus.OK, body.getBytes)
  }))
  // Of two matching rules the one of higher priority wins; the other names a port nothing listens on
  proxy.register(URLProxy(_.contains("/app/"), "localhost", Http.freePort()))
  proxy.register(URLProxy(_.contains("/app/"), "localhost", backendPort, Priority(1.0)))
  proxy.bind("localhost", proxyPort)

  @After def dispose() = {
    proxy.dispose()
    backend.dispose()
  }

  @Test def proxiesToTheHighestPriorityMatch() = {
    assertEquals((200, ""), Http.get(base + "/app/page"))
    // Large enough for chunks on the way in and for flow control on the way out
    val body = "0123456789" * 300000
    assertTrue(Http.post(base + "/app/upload", body, "text/plain") == (200, body))
  }

  @Test def unmatchedRequestAnswersNotFound() = {
    assertEquals(404, Http.get(base + "/other")._1)
  }
}
