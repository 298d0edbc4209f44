package com.pribeto.webcommunicator.proxy

import org.jboss.netty.handler.codec.http.HttpRequest
import org.powerscala.Priority

trait HttpRequestProxy {
  def priority = Priority.Normal

  /**
   * The host and port to proxy the request to, or None if this proxy does not apply.
   */
  def apply(request: HttpRequest): Option[(String, Int)]
}
