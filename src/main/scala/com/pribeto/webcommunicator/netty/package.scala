package com.pribeto.webcommunicator

import org.jboss.netty.handler.codec.http.{HttpHeaders, HttpRequest}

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
}
