/*
 * Routes HTTP requests whose path falls under a public prefix to resources under an internal base
 * path, and streams whatever it finds. `request` claims a request only when `lookup` finds a
 * resource, and `apply` then runs `lookup` again and streams that URL. The companion builds
 * handlers that load either from the classpath or from the file system.
 */
package com.pribeto.webcommunicator.netty.handler

import java.io.File
import com.pribeto.webcommunicator.URL
import com.pribeto.webcommunicator.netty.{NettyWebapp, WebResource, request2URL}
import org.jboss.netty.handler.codec.http.HttpRequest
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}

/**
 * Provides basic routing functionality.
 */
trait PathHandler extends WebResource with RequestHandler {
  def caching = true

  def lookup(url: URL): java.net.URL

  def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Option[RequestHandler] = event.getMessage match {
    // The HttpRequest is passed where a URL is expected, so the imported `request2URL` conversion
    // supplies the path that `lookup` reads.
    case request: HttpRequest => if (lookup(request) != null) {
      Some(this)
    } else {
      None
    }
    case _ => None
  }

  def apply(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent): Unit = event.getMessage match {
    case request: HttpRequest => streamURL(lookup(request), context, request)
  }
}

object PathHandler {
  val ClassLoading = (path: String) => PathHandler.getClass.getClassLoader.getResource(path)
  val FileLoading = (path: String) => {
    val file = new File(path)
    if (file.exists()) {
      file.toURI.toURL
    } else {
      null
    }
  }

  /**
   * `f` resolves the internal path, for example `ClassLoading` or `FileLoading`. It returns null
   * when nothing exists there.
   */
  def apply(publicBasePath: String, internalBasePath: String, f: String => java.net.URL = ClassLoading, cacheContent: Boolean = true): PathHandler = new PathHandler {
    override def caching = cacheContent

    // With public "/static/" and internal "web/", "/static/a.css" becomes "web/a.css". The bare
    // prefix "/static/" and "/static/../x" give null.
    def lookup(url: URL) = if ((url.path.startsWith(publicBasePath)) && (url.path.length > publicBasePath.length) && !hasParentSegment(url.path.substring(publicBasePath.length))) {
      val internalPath = "%s%s".format(internalBasePath, url.path.substring(publicBasePath.length))
      f(internalPath)
    } else {
      null
    }
  }

  /**
   * Splits on forward and back slashes, so both "a/../b" and "a\..\b" are rejected.
   */
  private def hasParentSegment(relativePath: String) = relativePath.split("[/\\\\]").exists(_ == "..")
}
