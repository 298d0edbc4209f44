// Stand-in for PowerScala's Priority: only the members this project calls.
package org.powerscala

/**
 * Orders resources and proxies: a higher value comes first.
 */
case class Priority(value: Double)

object Priority {
  val Normal = Priority(0.0)
}
