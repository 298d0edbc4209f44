// Stand-in for PowerScala's EnumEntry and Enumerated: only the members this project calls.
package org.powerscala

trait EnumEntry[E <: EnumEntry[E]]

trait Enumerated[E <: EnumEntry[E]]
