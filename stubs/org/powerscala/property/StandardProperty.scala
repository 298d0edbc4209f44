// Stand-in for PowerScala's properties: only the members this project calls.
package org.powerscala.property

trait PropertyParent

class StandardProperty[T](name: String, default: T) {
  @volatile var value: T = default

  def apply(): T = value
}

trait ListProperty[T] {
  this: StandardProperty[List[T]] =>

  def +=(item: T) = synchronized {
    value = value :+ item
  }
}
