package com.pribeto.webcommunicator.proxy

import com.pribeto.webcommunicator.URL
import org.jboss.netty.handler.codec.http.HttpRequest
import org.powerscala.Priority
import com.pribeto.webcommunicator.netty._

trait URLProxy extends HttpRequestProxy {
  def apply(url: URL): Option[(String, Int)]
  def apply(request: HttpRequest): Option[(String, Int)] = apply(request2URL(request))
}

object URLProxy {
  def create(matcher: URL => Boolean, host: String, port: Int, priority: Priority = Priority.Normal) = {
    // Captured here because the anonymous class's own priority member shadows the parameter
    val p = priority
    new URLProxy {
      override def apply(url: URL) = if (matcher(url)) {
        // Every matching URL goes to the same fixed target.
        Some((host, port))
      } else {
        None
      }

      override def priority = p
    }
  }

  def apply(matcher: String => Boolean, host: String, port: Int, priority: Priority = Priority.Normal) = {
    // The string matcher is tested against url.toString, not individual URL fields.
    create((url: URL) => matcher(url.toString), host, port, priority)
  }
}
