package com.pribeto.webcommunicator

/**
 * The URL of a request as the client asked for it.
 *
 * @param query the query string without the leading '?', empty when there is none
 */
case class URL(host: String, port: Int, path: String, query: String) {
  override def toString = "http://%s:%s%s%s".format(host, port, path, if (query.isEmpty) "" else "?" + query)
}
