package com.pribeto.webcommunicator.netty

import com.pribeto.webcommunicator.netty.handler.RequestHandler
import com.pribeto.webcommunicator.URL
import org.jboss.netty.channel.{MessageEvent, ChannelHandlerContext}
import org.jboss.netty.handler.codec.http.HttpRequest
import org.powerscala.event.Listenable
import org.powerscala.property.{ListProperty, StandardProperty, PropertyParent}

/**
 * MutableWebResource is a base-implementation for WebResource whose matchers, pre-checks, loader and creator are
 * properties that can be modified after construction.
 *
 * @param webapp the parent Webapp
 */
class MutableWebResource(implicit val webapp: Webapp) extends Listenable with WebResource with PropertyParent {
  def parent = webapp
  def name: () => String = () => getClass.getSimpleName

  /**
   * Convenience method for converting a regular expression String to a matcher function.
   */
  def regex(regex: String): HttpRequest => Boolean = (request: HttpRequest) => request.path.matches(regex)

  /**
   * Convenience method for converting a path to a matcher function requiring an exact path match.
   */
  def matches(path: String): HttpRequest => Boolean = (request: HttpRequest) => request.path == path

  /**
   * Convenience method for converting a regular expression String to a matcher function against the full URL.
   */
  def urlRegex(regex: String): HttpRequest => Boolean = (request: HttpRequest) => request2URL(request).toString.matches(regex)

  /**
   * Convenience method for providing a path matcher against the URL object.
   */
  def urlMatcher(matcher: URL => Boolean): HttpRequest => Boolean = (request: HttpRequest) => matcher(request)

  /**
   * The list of matcher functions to determine whether this WebResource is applicable for the specified HttpRequest.
   */
  val matchers = new StandardProperty[List[HttpRequest => Boolean]]("matchers", Nil) with ListProperty[HttpRequest => Boolean] {
    // The by-name expression is evaluated again on every request, and the request itself is
    // ignored.
    def apply(f: => Boolean) = this += ((request: HttpRequest) => f)
  }

  /**
   * Checks run in order before a handler is loaded or created. The first result other than Continue decides how the
   * request is processed.
   */
  val preChecks = new StandardProperty[List[HttpRequest => RequestResult]]("preChecks", Nil) with ListProperty[HttpRequest => RequestResult] {
    def apply(f: => RequestResult) = this += ((request: HttpRequest) => f)
  }

  /**
   * Optionally loads an existing RequestHandler for the request.
   */
  val loader = new StandardProperty[HttpRequest => RequestHandler]("loader", null) {
    def apply(f: => RequestHandler) = value = (request => f)
  }

  /**
   * Creates a new RequestHandler when the loader provides none.
   */
  val creator = new StandardProperty[HttpRequest => RequestHandler]("creator", null) {
    def apply(f: => RequestHandler) = value = (request => f)
  }

  def request(webapp: NettyWebapp, context: ChannelHandlerContext, event: MessageEvent) = event.getMessage match {
    // Any single matcher returning true is enough, and find stops at the first one; with no
    // matchers the resource never applies.
    case request: HttpRequest if matchers().find(m => m(request)).nonEmpty => apply(context, request)       // Potential match for processing request
    case _ => None      // Not applicable to this resource
  }

  /**
   * Process the request after the fact that it has already qualified as valid for this resource to process.
   *
   * @param context the ChannelHandlerContext
   * @param request the HttpRequest
   * @return Option[RequestHandler] if None this WebResource will not process the request according to the pre-checks
   *         if Some this WebResource will handle it with the contained RequestHandler
   */
  protected def apply(context: ChannelHandlerContext, request: HttpRequest) = {
    // The view makes the checks lazy, so checks after the first non-Continue result are never run;
    // an empty list yields None and falls through to the loader and creator.
    val pre = preChecks().view.map(f => f(request)).collectFirst {
      case rr if rr != RequestResult.Continue => rr
    }
    pre match {
      // A Handle result skips both the loader and the creator.
      case Some(RequestResult.Handle(handler)) => Some(handler)
      case Some(RequestResult.Bypass) => None
      case None => {
        // The loader is optional and defaults to null, so it is only called when set.
        val loaded = if (loader() != null) {
          loader()(request)
        } else {
          null
        }
        if (loaded != null) {
          Some(loaded)
        } else {
          // The creator defaults to null, so it must be set whenever the loader is unset or may
          // return null, otherwise this call throws a NullPointerException.
          Some(creator()(request))
        }
      }
    }
  }
}
