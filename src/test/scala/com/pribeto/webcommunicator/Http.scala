/*
 * Sends blocking HTTP/1.1 requests for tests and returns the status with the body decoded as
 * ISO-8859-1. That charset maps every byte to one char, so binary bodies compare exactly.
 */
package com.pribeto.webcommunicator

import java.net.{ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util.concurrent.TimeUnit

/**
 * Test helper: HTTP/1.1 requests to loopback ports, answering (status, body).
 */
object Http {
  val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  /**
   * The OS assigns an unused port; the socket is closed again so that a server can bind to it.
   */
  def freePort() = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  def get(url: String) = send(HttpRequest.newBuilder(URI.create(url)))

  def post(url: String, body: String, contentType: String = "application/json") = {
    send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)))
  }

  private def send(builder: HttpRequest.Builder) = {
    // Waits at most 10 seconds and throws past that, so a stuck server fails the test rather than
    // hanging it.
    val response = client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray()).get(10, TimeUnit.SECONDS)
    (response.statusCode, new String(response.body, ISO_8859_1))
  }
}
