/*
 * bind and unbind must be implemented, while initialize and dispose default to no-ops.
 */
package com.pribeto.webcommunicator.netty

trait Webapp {
  def initialize() = {}
  def bind(host: String, port: Int): Unit
  def unbind(host: String, port: Int): Unit
  def dispose() = {}
}
