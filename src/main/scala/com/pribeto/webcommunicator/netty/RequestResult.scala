/*
 * Request outcomes: Bypass and Continue are plain instances compared by identity, and Handle
 * carries a handler.
 */
package com.pribeto.webcommunicator.netty

import com.pribeto.webcommunicator.netty.handler.RequestHandler

sealed class RequestResult

object RequestResult {
  val Bypass = new RequestResult
  case class Handle(handler: RequestHandler) extends RequestResult
  val Continue = new RequestResult
}
