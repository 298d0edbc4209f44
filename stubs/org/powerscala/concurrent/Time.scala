// Stand-in for PowerScala's Time: only the members this project calls.
package org.powerscala.concurrent

/**
 * Times are seconds, as a Double.
 */
object Time {
  def fromMillis(millis: Long): Double = millis / 1000.0

  implicit class TimeAmount(val amount: Double) extends AnyVal {
    def seconds: Double = amount
  }
}
